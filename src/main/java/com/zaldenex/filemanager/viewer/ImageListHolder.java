package com.zaldenex.filemanager.viewer;

import com.zaldenex.filemanager.local.FileEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the image list of a folder to ImageViewerActivity. A list of entries cannot travel in an
 * Intent, so it is kept here under a request id, and only the id goes in the Intent. The viewer
 * removes its list when it finishes.
 */
public class ImageListHolder {

    private static ImageListHolder instance;

    private final Map<String, ImageList> lists = new HashMap<>();

    public static synchronized ImageListHolder getInstance() {
        if (instance == null) {
            instance = new ImageListHolder();
        }
        return instance;
    }

    public synchronized void put(String requestId, List<FileEntry> images, int position) {
        lists.put(requestId, new ImageList(images, position));
    }

    /**
     * Null when nothing is kept under the id, e.g. after the process was restarted.
     */
    public synchronized ImageList get(String requestId) {
        return lists.get(requestId);
    }

    public synchronized void remove(String requestId) {
        lists.remove(requestId);
    }

    /**
     * The entries of a folder and the index of the one to show first.
     */
    public static class ImageList {
        private final List<FileEntry> images;
        private final int position;

        ImageList(List<FileEntry> images, int position) {
            this.images = images;
            this.position = position;
        }

        public List<FileEntry> getImages() {
            return images;
        }

        public int getPosition() {
            return position;
        }
    }
}
