/*
 * Walks the user through a fixed set of pages held in three parallel arrays, one image, title and
 * text per index. The current index lives in page, and show_page is the only method that changes
 * it, refreshing every view and both navigation buttons in the same step. The button listeners
 * only work out the neighbouring index or dismiss. The index is written to the saved state and
 * read back in onCreateView, so a recreated dialog reopens on the same page.
 */
package com.example.kostas.lanleza;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * "How it works": a few pages, each an image with a title and a text, walked through with
 * Previous and Next. Next on the last page closes the dialog.
 */
public class PresentationDialogFragment extends DialogFragment {

    /**
     * Read at the same index as PAGE_TITLES and PAGE_TEXTS, so all three arrays must keep the same
     * length; the page count is taken from PAGE_TITLES.length.
     */
    static final int[] PAGE_IMAGES = {R.drawable.iq_marker_transparent_half, R.drawable.bottom_bar_taxi,
            R.drawable.coming_taxi2x, R.drawable.side_bar_campaigns};
    static final int[] PAGE_TITLES = {R.string.presentation_title_1, R.string.presentation_title_2,
            R.string.presentation_title_3, R.string.presentation_title_4};
    static final int[] PAGE_TEXTS = {R.string.presentation_text_1, R.string.presentation_text_2,
            R.string.presentation_text_3, R.string.presentation_text_4};

    int page;
    ImageView page_image;
    TextView page_title, page_text, page_number;
    Button previous_but, next_but;

    public PresentationDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_presentation, container, false);
        page_image = (ImageView) rootView.findViewById(R.id.presentation_image);
        page_title = (TextView) rootView.findViewById(R.id.presentation_title);
        page_text = (TextView) rootView.findViewById(R.id.presentation_text);
        page_number = (TextView) rootView.findViewById(R.id.presentation_page_text);
        previous_but = (Button) rootView.findViewById(R.id.presentation_previous_button);
        next_but = (Button) rootView.findViewById(R.id.presentation_next_button);

        previous_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_page(page - 1);
            }
        });
        next_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four titles the last index is 3, so Next on page 3 closes the dialog
                // instead of moving to an index past the arrays.
                if (page == PAGE_TITLES.length - 1) {
                    dismiss();
                } else {
                    show_page(page + 1);
                }
            }
        });
        rootView.findViewById(R.id.presentation_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A fresh dialog starts at page 0; a recreated one resumes at the saved "page" value.
        show_page(savedInstanceState != null ? savedInstanceState.getInt("page", 0) : 0);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    void show_page(int new_page) {
        page = new_page;
        page_image.setImageResource(PAGE_IMAGES[page]);
        page_title.setText(PAGE_TITLES[page]);
        page_text.setText(PAGE_TEXTS[page]);
        // Fills presentation_page with a 1-based position and the page count, so index 0 of four
        // titles is shown as 1 and 4.
        page_number.setText(String.format(Locale.US, getString(R.string.presentation_page), page + 1, PAGE_TITLES.length));
        // Disabled on the first page, which keeps the Previous listener's page - 1 from going
        // below 0.
        previous_but.setEnabled(page > 0);
        // On the last page Next becomes Close.
        next_but.setText(page == PAGE_TITLES.length - 1 ? R.string.close : R.string.presentation_next);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Asks for a window without a title bar, which Android requires before the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }
}
