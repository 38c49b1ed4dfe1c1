/*
 * Keeps an in-memory list of bookmarks capped at MAX_BOOKMARKS, alongside a list of SavedLocation
 * values that addBookmark and removeBookmark treat as parallel to it by index. A bookmark is
 * identified by its location plus integer location key, so adding one whose pair already exists
 * replaces it in place instead of growing the list. Each changing method ends by calling every
 * ChangeListener in turn, so observers can re-read the lists after a change.
 */
package com.zaldenex.filemanager.cache;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkList {

    private Context context;
    /**
     * Holds entries in insertion order; position i pairs with position i of bookmarkTypes.
     */
    private List<Bookmark> bookmarks;
    private List<SavedLocation> bookmarkTypes;

    public interface ChangeListener {
        void onChanged();
    }

    private List<ChangeListener> listeners;

    public BookmarkList(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<Bookmark>();
        this.bookmarkTypes = new ArrayList<SavedLocation>();
        listeners = new ArrayList<ChangeListener>();
    }

    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
    
    /**
     * The cast succeeds because the constructor and setBookmarks both store an ArrayList; the live
     * list itself is returned, so edits made through it do not notify listeners.
     */
    public ArrayList<Bookmark> getBookmarks() {
        return (ArrayList<Bookmark>) bookmarks;
    }
    
    public ArrayList<SavedLocation> getBookmarkTypes() {
        return (ArrayList<SavedLocation>) bookmarkTypes;
    }
    
    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        notifyListeners();
    }
    
    public void setBookmarkTypes(ArrayList<SavedLocation> bookmarkTypes) {
        this.bookmarkTypes = bookmarkTypes;
        notifyListeners();
    }
    
    public Bookmark getBookmark(int index) {
        return bookmarks.get(index);
    }

    public SavedLocation getBookmarkType(int index) {
    	return bookmarkTypes.get(index);
    }
    
    public static final int MAX_BOOKMARKS = 15;

    /**
     * Returns the bookmark's position afterwards. A null or empty display name is first replaced
     * by the localized name of its location. For a new pair with 15 bookmarks already stored, the
     * last entry is dropped and the new one appended, so the result is 14; a matching pair keeps
     * its position and its old type entry.
     */
    public int addBookmark(Bookmark bookmark, SavedLocation type) {
        
        String title = bookmark.getDisplayName();
        if (title == null || title.length() == 0) {
            bookmark.setDisplayName(context.getString(bookmark.getLocation().getNameResId()));
        }

        int index = indexOfBookmark(bookmark.getLocation(),bookmark.getLocationKey());
        if (index >= 0) {
            bookmarks.set(index, bookmark);
            notifyListeners();
        } else {
            if (bookmarks.size() >= MAX_BOOKMARKS) {
                // 북마크의 수가 MAX_BOOKMARKS를 초과할 수 없음. 마지막 북마크 제거 
                bookmarks.remove(bookmarks.size() - 1);
                if (!bookmarkTypes.isEmpty()) {
                    bookmarkTypes.remove(bookmarkTypes.size() - 1);
                }
            }
            bookmarks.add(bookmark);
            bookmarkTypes.add(type);

            notifyListeners();
            // Looks the bookmark up again with indexOf after the append to report where it now
            // sits.
            index = bookmarks.indexOf(bookmark);
        }
        return index;
    }

    public void removeBookmark(StorageLocation type, int index) {
        int bookmarkIndex = -1;
        for (int i=0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (type == bookmark.getLocation() && index == bookmark.getLocationKey()) {
                bookmarkIndex = i;
                break;
            }
        }
        if (bookmarkIndex >= 0) {
            bookmarks.remove(bookmarkIndex);
            bookmarkTypes.remove(bookmarkIndex);
            notifyListeners();
        }
    }

    public void renameBookmark(StorageLocation type, int index,
            String newName) {
        for (int i=0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (type == bookmark.getLocation() && index == bookmark.getLocationKey()) {
                bookmark.setDisplayName(newName);
                break;
            }
        }
        // Listeners are notified even when no bookmark matched.
        notifyListeners();
    }

    /**
     * The arguments are not used; any reported change just notifies every listener.
     */
    public void onBookmarkChanged(StorageLocation type, int index) {
        notifyListeners();
    }

    /**
     * Linear scan matching location by reference and key by value; returns -1 when no bookmark
     * matches.
     */
    public int indexOfBookmark(StorageLocation type, int index) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.getLocation() == type && bookmark.getLocationKey() == index) {
                return i;
            }
        }
        return -1;
    }

}
