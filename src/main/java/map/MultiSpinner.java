/*
 * Shows a spinner with a single adapter entry that sums up a set of checked items, and opens a
 * multi-choice dialog when clicked. setItems must run before performClick, because items and
 * checked stay null until then. While the dialog is open, its clicks edit the checked array in
 * place. Every button cancels the dialog, so onCancel is the one exit that refreshes the summary
 * and hands the array to the listener.
 */
package map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose dropdown is a multi-choice list. It shows the checked names joined by commas,
 * or allText when every item is checked, and reports the choice to its listener when the list
 * closes.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    /**
     * selected is the spinner's own checked array, indexed like the items list, so later dialog
     * edits change the same array the listener got.
     */
    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] checked;
    private String allText;
    private int selectAllResId;
    private int deselectAllResId;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItems(List<String> items, String allText, int selectAllResId, int deselectAllResId,
                         MultiSpinnerListener listener, boolean[] checked) {
        this.items = items;
        this.allText = allText;
        this.selectAllResId = selectAllResId;
        this.deselectAllResId = deselectAllResId;
        this.listener = listener;
        // The copy is sized by items, not by the given array. With 3 items and {true}, the result
        // is {true, false, false}. A null array leaves all items unchecked, and extra entries are
        // dropped.
        this.checked = new boolean[items.size()];
        for (int i = 0; i < this.checked.length && checked != null && i < checked.length; i++)
            this.checked[i] = checked[i];
        // Sets the shown summary at once, so the spinner reads right before the dialog is ever
        // opened.
        updateText();
    }

    public boolean[] getChecked() {
        return checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row index, and it matches the items order because the dialog rows are built
        // from the same list.
        checked[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached by the back key, by a tap outside the dialog and by each of the three buttons,
        // since each button calls cancel.
        updateText();
        if (listener != null)
            listener.onItemsSelected(checked);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog gets the checked array itself, so its rows open with the current states and
        // onClick keeps the array in step.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checked, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // setAll runs before cancel, so onCancel already sees every item checked when it updates
        // the text and calls the listener.
        builder.setNeutralButton(selectAllResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAll(true);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(deselectAllResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAll(false);
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true marks the click as handled without calling super, so the stock spinner
        // dropdown never opens.
        return true;
    }

    private void setAll(boolean value) {
        for (int i = 0; i < checked.length; i++)
            checked[i] = value;
    }

    private void updateText() {
        StringBuilder text = new StringBuilder();
        // all starts true, so an empty list also shows allText. With items A, B, C checked true,
        // false, true, the text is "A, C"; with all three checked, allText is shown.
        boolean all = true;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(items.get(i));
            } else {
                all = false;
            }
        }
        String shown = all ? allText : text.toString();
        // The adapter holds only the summary string, so the spinner's one selectable entry is that
        // text.
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{shown}));
    }
}
