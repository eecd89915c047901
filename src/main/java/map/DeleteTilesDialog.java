/*
 * Shows a dialog for deleting cached map tiles over a zoom range and a set of map types, then
 * deletes them on a background thread. Two seek bars pick the lowest and highest zoom, and their
 * listeners keep the lowest from passing the highest. A multi-select spinner picks the map types.
 * The Delete button hands the zoom range and the checked array to run(), which shows a progress
 * dialog and deletes one directory per selected map type and zoom level. The abort button and
 * dialog cancel set a shared volatile flag, which the worker checks between directories.
 */
package map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanleza.miscutils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DeleteTilesDialog 
extends AlertDialog
implements  MultiSpinner.MultiSpinnerListener
{

	public Context ctx(){ return getContext();}

	/**
	 * Written on the UI thread by the progress dialog callbacks and read by the deletion thread,
	 * so it is volatile; run() resets it to false before each pass.
	 */
	private volatile boolean cancel = false;

	public void openDialog()
	{
		show();
	}

	public DeleteTilesDialog(Context context,int currentMapType)
	{
		super(context);
		
		setTitle(R.string.delete_map_tiles);

		LayoutInflater inflater = (LayoutInflater)ctx().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.delete_tiles,null);

		((TextView)view.findViewById(R.id.MinZoom_max)).setText("1");
		((TextView)view.findViewById(R.id.MaxZoom_max)).setText("21");
		((TextView)view.findViewById(R.id.MinZoom_min)).setText("1"); 
		((TextView)view.findViewById(R.id.MaxZoom_min)).setText("21");
		// Progress runs 0..20 and every use adds 1, so zoom 1..21 is shown and passed to run();
		// the range starts as the full 1..21.
		final SeekBar seekBar_min = (SeekBar)view.findViewById(R.id.ZoomToDownload_min);
		final SeekBar seekBar_max = (SeekBar)view.findViewById(R.id.ZoomToDownload_max);
		seekBar_min.setMax(20);
		seekBar_min.setProgress(0);
		seekBar_max.setMax(20);
		seekBar_max.setProgress(20);

		List<String> items = new ArrayList<String>();
		String [] values = ctx().getResources().getStringArray(R.array.MapTypesNames);
		boolean [] checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) 
		{
			items.add(values[i]);
			// Only the entry at currentMapType starts checked; if that index is outside the array,
			// nothing is preselected.
			checked[i] = (i == currentMapType);
		}

		final MultiSpinner spinner = (MultiSpinner)view.findViewById(R.id.multi_spinner);
		spinner.setItems(items, ctx().getString(R.string.all_map_types), R.string.select_all, R.string.deSelect_All,this, checked);

		final TextView label_min = (TextView)view.findViewById(R.id.ZoomToDownload_min_label);
		final TextView label_max = (TextView)view.findViewById(R.id.ZoomToDownload_max_label);
		UpdateLabels(label_min, seekBar_min.getProgress() + 1,label_max, seekBar_max.getProgress() + 1);
		seekBar_min.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {/*ignored*/}

			public void onStartTrackingTouch(SeekBar seekBar) {/*ignored*/}

			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Keeps min <= max by pushing the max bar up one step, e.g. min moved to 10 while
				// max is 9 makes max 10; that change fires the other listener, which finds no
				// conflict.
				if (progress > seekBar_max.getProgress())
					seekBar_max.incrementProgressBy(1);
				UpdateLabels(label_min, seekBar_min.getProgress() + 1, label_max,seekBar_max.getProgress() + 1);
			}
		});

		seekBar_max.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {/*ignored*/}

			public void onStartTrackingTouch(SeekBar seekBar) {/*ignored*/}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// Mirror of the min listener: lowering max below min pulls min down one step.
				if (progress < seekBar_min.getProgress())
					seekBar_min.incrementProgressBy(-1);
				UpdateLabels(label_min, seekBar_min.getProgress() + 1, label_max,seekBar_max.getProgress() + 1);
			}
		});

		//Ok
		setButton(ctx().getString(R.string.delete), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// The dialog is dismissed first, then the deletion starts with the 1-based zoom
				// values and the per-map-type checked flags from the spinner.
				DeleteTilesDialog.this.run(seekBar_min.getProgress() + 1, seekBar_max.getProgress() + 1, spinner.getChecked());
			}
		});

		//Cancel
		setButton2(ctx().getString(R.string.CANCEL_BTN), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		this.setView(view);
	}

	private void UpdateLabels(TextView label_min, int value_min,TextView label_max, int value_max) 
	{
		final String min =  ctx().getString(R.string.from_min_zoom) + " " + String.valueOf(value_min);
		final String max = ctx().getString(R.string.to_max_zoom) + " " + String.valueOf(value_max);
		label_min.setText(min);
		label_max.setText(max);
	}

	private void checkCancel() {
		cancel = true;
	}

	public void run(final int zoomstart, final int zoomend, final boolean [] SelectedMaps) 
	{
		cancel = false;
		int count = (zoomend - zoomstart);
	
		final ProgressDialog progressDlg = new ProgressDialog(ctx());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setMessage(ctx().getString(R.string.deleting_tiles));
		// Cancelable, so the back key reaches the cancel listener and stops the worker; touching
		// outside is ignored so a stray tap doesn't abort it.
		progressDlg.setCancelable(true);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setButton(ctx().getResources().getString(R.string.mnu_DnldTiles_abortButton), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				checkCancel();
			}
		});
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				checkCancel();

			}
		});
 

        // The flag is checked before each map type and each zoom level, so an abort takes effect
        // only once the directory being deleted is done. Any exception ends the walk early, and
        // the progress dialog is dismissed in both cases.
        final Runnable r = new Runnable() {
			public void run() 
			{
		   	     try {
		                // Indexed by the same m as SelectedMaps, so this array must list directory
		                // names in the same order as MapTypesNames.
		                final String[] values = ctx().getResources().getStringArray(R.array.MapTypesDirNames);
		                for(int m=0;m<SelectedMaps.length;m++)
		                {
		                     if(SelectedMaps[m]==false) continue;
		                     if(cancel) break;
		                     for(int z=zoomstart;z<=zoomend;z++)
		                     {
		                              if(cancel) break;
		                              String dirFname = Storage.getPath(values[m], z);
		                              File dir = new File(dirFname);
		                              deleteDir(dir);
		                     }
		                }
		             } catch (final Exception e) {
		             }
		             progressDlg.dismiss();
			}
		};
		// The worker starts before the progress dialog is shown; zoomstart..zoomend is inclusive,
		// so 1..21 covers 21 levels for each selected map.
		new Thread(r, "Downloading tiles").start();
		progressDlg.show();
	}


	public void onItemsSelected(boolean[] selected) 
	{
		//Nothing to do yet
	}
	
	/**
	 * Depth-first: children are deleted before their parent, because a directory can only be
	 * removed once it is empty. The first child that fails stops the walk and returns false,
	 * leaving the remaining entries. A plain file just gets delete(). run() ignores the result.
	 */
	public static boolean deleteDir(File dir) 
	{
	    if (dir!= null && dir.isDirectory()) 
	    {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) 
	            {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
}
