/*
 * Lists the stored favourites in the side bar and turns the user's actions into local broadcasts
 * or stored changes. Edits and new favourites are handed to the map screen synchronously, and then
 * the side bar is toggled. A deletion is confirmed in an alert and written back through
 * UserProfileHandler. The adapter is rebuilt when the view is created, on resume, when the drawer
 * opens and after a deletion, so it reads the stored favourites again each time.
 */
package com.example.kostas.lanleza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import definitions.UserProfileHandler;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The user's favourites. Tapping one sends EDIT_FAVORITE_ACTION and adding one sends
 * CREATE_FAVORITE_ACTION; the map screen's receiver then shows the favourite form over the map, so
 * the side bar is closed. Holding a favourite deletes it.
 */
public class FavoritesFragment extends Fragment {

    ListView favorites_list;
    /**
     * Replaced on every refresh_list, so the click handlers read from the adapter currently shown.
     */
    CallTaxiDialogFragment.FavoritesAdapter favorites_adapter;
    DrawerLayout drawer_layout;
    // The form on the map closes the side bar; the list is read again when the bar is reopened.
    final DrawerLayout.SimpleDrawerListener drawer_listener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            refresh_list();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        favorites_list = (ListView) rootView.findViewById(R.id.favorites_list);
        refresh_list();
        // The drawer belongs to the activity layout, not to this view; on a screen without it, the
        // list simply misses the refresh on reopening.
        drawer_layout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawer_layout != null) {
            drawer_layout.addDrawerListener(drawer_listener);
        }

        favorites_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                send_favorite(SettingsFragment.EDIT_FAVORITE_ACTION, favorites_adapter.getItem(position));
            }
        });

        favorites_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ask_to_delete(favorites_adapter.getItem(position));
                // Returning true consumes the long press, so the ordinary tap handler does not
                // also fire.
                return true;
            }
        });

        rootView.findViewById(R.id.favorites_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_new_favorite_type();
            }
        });
        return rootView;
    }

    void refresh_list() {
        // A fresh adapter is built each time; the existing one is not updated in place.
        favorites_adapter = new CallTaxiDialogFragment.FavoritesAdapter(getActivity(), false);
        favorites_list.setAdapter(favorites_adapter);
    }

    /**
     * A new favourite starts at the map's current position (moveToLoc false); HOME and WORK come
     * with their name filled in, which the receiver shows for typed favourites.
     */
    void choose_new_favorite_type() {
        final Favorite.FavoriteType[] types = {Favorite.FavoriteType.GENERAL, Favorite.FavoriteType.HOME, Favorite.FavoriteType.WORK};
        final String[] names = {getString(R.string.favorite_type_general), getString(R.string.favorite_type_home), getString(R.string.favorite_type_work)};
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.favorites_choose_type))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // types and names share indexes, so which picks both; only GENERAL starts
                        // with an empty name.
                        String name = types[which] == Favorite.FavoriteType.GENERAL ? "" : names[which];
                        send_favorite(SettingsFragment.CREATE_FAVORITE_ACTION, new Favorite(name, types[which]));
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .create().show();
    }

    void send_favorite(String action, Favorite favorite) {
        Intent intent = new Intent(action);
        intent.putExtra(SettingsFragment.MOVE_TO_LOC, false);
        intent.putExtra(SettingsFragment.FAVORITE_KEY, favorite);
        // sendBroadcastSync runs the matching receivers before returning, so the form is already
        // on the map when the side bar is toggled next.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
        // The list is tapped from the open side bar, so this toggle closes it.
        NavigationDrawerFragment.change_visibility_side_bar();
    }

    void ask_to_delete(final Favorite favorite) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.favorites_delete_title))
                .setMessage(getString(R.string.favorites_delete_message, favorite.getName()))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored array is read again rather than taken from the adapter, so
                        // the removal works on what is actually saved.
                        Favorite[] favorites = UserProfileHandler.favorites(getActivity());
                        for (int i = 0; i < favorites.length; i++) {
                            // Only the first favourite with the same id is removed; if none
                            // matches, the array is saved unchanged.
                            if (favorites[i].getId() == favorite.getId()) {
                                // ArrayUtils.remove returns a new, shorter array, hence the
                                // reassignment; with three favourites and the match at index 1,
                                // the result holds the former entries 0 and 2.
                                favorites = ArrayUtils.remove(favorites, i);
                                break;
                            }
                        }
                        UserProfileHandler.save_favorites(getActivity(), favorites);
                        refresh_list();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .setCancelable(false)
                .create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favourites created or edited on the map since the list was built show up on return.
        refresh_list();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (drawer_layout != null) {
            // Without this, the activity's drawer would keep calling refresh_list on this fragment
            // after its list view is gone.
            drawer_layout.removeDrawerListener(drawer_listener);
        }
    }
}
