/*
 * Pages a private copy of the song list, with one PlayerBarFragment per song built with the size
 * and height given at construction. Adding or removing a song notifies the pager. getItemPosition
 * then finds each page's song by id, so pages follow their songs or are dropped.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.media.player.core.adapters.BaseFragmentPagerAdapter;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlayerBarFragment;

public  class PlayerBarAdapter extends BaseFragmentPagerAdapter {

    public static final int SMALL_PLAYER = 0;
    public static final int BIG_PLAYER = 1;

    private boolean doNotifyDataSetChangedOnce = false;
    private ArrayList<Song> list = new ArrayList<>();
    private int playerSize;

    private int pagerHeight;

    public PlayerBarAdapter(FragmentManager fm, ArrayList<Song> list, int playerSize, int pagerHeight) {
        super(fm);
        // Copies the caller's list, so later changes to that list do not reach the pager.
        this.list.addAll(list);
        this.playerSize = playerSize;
        this.pagerHeight = pagerHeight;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Matches by id and takes the first hit, so after the song at index 0 is removed from ids
        // [5, 9], the page for 9 reports 0. -2 is the pager's POSITION_NONE, which drops the page.
        long songId = ((PlayerBarFragment) object).getSong().getId();

        for (int i=0; i<list.size(); i++){
            if (list.get(i).getId() == songId){
                return i;
            }
        }

        // Position no longer present
        return -2;
    }

    public void addSong(Song song){
        list.add(song);
        notifyDataSetChanged();
    }

    /**
     * Finds the song with equals rather than by id, and notifies the pager only when something was
     * removed.
     */
    public void removeSong(Song song){
        if (list.size() >= 0){
            if (list.contains(song)) {
                list.remove(song);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public PlayerBarFragment getFragmentAt(int position) {
        return (PlayerBarFragment) super.getFragmentAt(position);
    }

    @Override
    public Fragment getItem(int position) {
        return PlayerBarFragment.newInstance(list.get(position), playerSize, pagerHeight);
    }

    /**
     * Returns the live list, so edits made through it skip notifyDataSetChanged.
     */
    public ArrayList<Song> getSongs() {
        return list;
    }

    public Song getSong(int pos) {
        if (pos < list.size() && pos >= 0) {
            return list.get(pos);
        }

        return null;
    }
}
