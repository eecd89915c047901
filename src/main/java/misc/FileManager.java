/*
 * Shows a directory browser in an AlertDialog and reports a chosen file to a
 * FileManagerSelectionListener. showFileChooser lists the start directory in a ListView backed by
 * FileListAdapter. Tapping an entry makes it the current file in the static _currentFile and, for
 * a directory, replaces the list with its contents. The OK and UP buttons get their real click
 * handlers in the dialog's show listener so they can act without closing the dialog. OK delivers
 * the current file only when it is not a directory; UP moves to the parent. The current file and
 * the dialog live in static fields shared by every call.
 */
package misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleza.miscutils.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileManager {
    /**
     * The last tapped entry, or the directory being listed after UP. The item click handler and
     * both buttons read and replace it, and the adapter compares against it to bold the selected
     * file.
     */
    private static File _currentFile;
    /**
     * Kept so the item click handler can retitle the dialog with the current name.
     */
    private static AlertDialog dialog;
    /**
     * Returns false and shows nothing when startPath is not a directory or cannot be listed;
     * otherwise shows the dialog and returns true.
     */
    public static boolean showFileChooser(final Context context, String startPath, final FileManagerSelectionListener fileManagerSelectionListener) {
        boolean result = false;
        File file = new File(startPath);
        if (file.isDirectory()) {
            _currentFile = file;
            File[] files = file.listFiles();
            // listFiles returns null for a directory that cannot be read.
            if (files != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                ListView listView = new ListView(context);
                final FileListAdapter adapter = new FileListAdapter(listView, context,  files);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final FileListAdapter adapter = (FileListAdapter)parent.getAdapter();
                        File file = adapter.getItem(position);
                        _currentFile = file;
                        dialog.setTitle(_currentFile.getName());
                        if (file.isDirectory()) {
                            // Tapping a directory moves into it; an unreadable one yields null,
                            // which the adapter shows as an empty list.
                            adapter.setData(file.listFiles());
                        } else {
                            // Tapping a file only redraws the rows, so the new selection turns
                            // bold.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setTitle(_currentFile.getName());
                builder.setNegativeButton(R.string.cancel, null);
                // These empty listeners just make the buttons appear; the handlers attached in
                // onShow replace the default click behaviour, which would otherwise close the
                // dialog on every press.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                });
                builder.setNeutralButton("UP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                });
                builder.setView(listView);

                dialog = builder.create();
                // Dialog buttons can be fetched only once the dialog is shown, which is why the
                // handlers are attached here.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        final AlertDialog dialog1 = (AlertDialog) dialog;

                        Button button = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // With a directory current, OK does nothing and the dialog stays
                                // open.
                                if (!_currentFile.isDirectory()) {
                                    fileManagerSelectionListener.onFileSelected(_currentFile);
                                    dialog1.dismiss();
                                }
                            }
                        });

                        button = dialog1.getButton(AlertDialog.BUTTON_NEUTRAL);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // UP acts only when the current entry is a directory, so after
                                // tapping a file it does nothing until a directory is tapped
                                // again. A root with no parent, or an unreadable parent, leaves
                                // the view unchanged.
                                if (_currentFile.isDirectory()) {
                                    File parent = _currentFile.getParentFile();
                                    if (parent != null) {
                                        File[] files = parent.listFiles();
                                        if (files != null) {
                                            _currentFile = parent;
                                            adapter.setData(files);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                dialog.show();
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds each row in code, with a 50 by 50 image followed by a name that takes the remaining
     * width. The fixed ids 1 and 2 let recycled rows find their child views again.
     */
    private static class FileListAdapter extends BaseAdapter {
        private static final int TEXTVIEW_ID = 1;
        private static final int IMAGEVIEW_ID = 2;
        /**
         * Both references are weak, so the adapter keeps neither the list nor the context alive on
         * its own.
         */
        private final WeakReference<ListView> _listView;
        private final WeakReference<Context> _context;
        private File[] data;

        public FileListAdapter(final ListView listView, final Context context, final File[] files) {
            this._listView = new WeakReference<>(listView);
            this._context = new WeakReference<>(context);
            setData(files);
        }
        @Override
        public int getCount() {
            // an unreadable directory lists as null
            return data == null ? 0 : data.length;
        }

        @Override
        public File getItem(final int position) {
            return data[position];
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            LinearLayout view = (LinearLayout)convertView;
            // A new row is built only when there is no recycled view to reuse.
            if (view == null) {
                view = new LinearLayout(_context.get());
                view.setOrientation(LinearLayout.HORIZONTAL);

                ImageView imageView = new ImageView(_context.get());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
                imageView.setId(IMAGEVIEW_ID);
                view.addView(imageView);

                final TextView textView = new TextView(_context.get());
                view.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                textView.setId(TEXTVIEW_ID);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            ImageView iv = (ImageView) view.findViewById(IMAGEVIEW_ID);
            TextView tv = (TextView)view.findViewById(TEXTVIEW_ID);
            final File file = getItem(position);
            boolean isSelected = false;
            // Only a plain file can appear bold; a directory never does, even when it is the
            // current entry.
            if (!file.isDirectory()) {
                isSelected = file.equals(_currentFile);
            }
            tv.setText(file.getName());
            tv.setTypeface(isSelected ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
            try {
                // Tries to load the file as an image into the icon; if the call itself throws, the
                // icon is hidden instead.
                Picasso.with(_context.get()).load(Uri.fromFile(file)).into(iv);
                iv.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                iv.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Replaces the listing and redraws; null is accepted and shows as an empty list.
         */
        public void setData(final File[] data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }
    public interface FileManagerSelectionListener {
        void onFileSelected(final File file);
    }
}
