/*
 * Maps zoom levels to option values by thresholds. Entries are kept in ascending zoom order, and
 * each value applies from its zoom up to, but not including, the next entry's zoom. Every instance
 * starts with an entry at zoom 0. The entry list is always an unmodifiable view; put swaps in a
 * fresh copy to insert, but replaces the value of an existing zoom in place.
 */
package app.marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZoomLevels<T extends BaseOptions> {
	private List<ZoomEntry<T>> entries = new ArrayList<>();
	
	public static class ZoomEntry<T> {
		public final int zoom;
		public T value;
		
		public ZoomEntry(int zoom, T value) {
			this.zoom  = zoom;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (ZoomEntry.class != obj.getClass()) {
				return false;
			}
			
			ZoomEntry<?> comparable = (ZoomEntry<?>) obj;
			
			return (zoom == comparable.zoom)
					&& ((value == null) ? (comparable.value == null) : value.equals(comparable.value));
		}
		
		@Override
		public int hashCode() {
			// Zoom alone gives a hash consistent with equals, since equal entries share their
			// zoom.
			return zoom;
		}
	}
	
	public ZoomLevels() {
		entries.add(new ZoomEntry<>(0, null));
		
		entries = Collections.unmodifiableList(entries);
	}
	
	public ZoomLevels(T defaultValue) {
		entries.add(new ZoomEntry<>(0, defaultValue));
		
		entries = Collections.unmodifiableList(entries);
	}
	
	public int minZoom() {
		for (ZoomEntry<T> entry: entries) {
			// Leading entries with null values are skipped, so the result is the lowest zoom whose
			// value is set, or -1 when every value is null.
			if ((entry != null) && (entry.value != null)) {
				return entry.zoom;
			}
		}
		
		return -1;
	}
	
	public T valueAt(int zoom) {
		int length = entries.size();
		
		for (int i = 0; i < length; ++i) {
			ZoomEntry<T> entry = entries.get(i);
			
			// With entries at 0, 5 and 10, zoom 7 matches the entry at 5, since 7 is at least 5
			// and below 10. A zoom below the first entry matches none and returns null.
			if (zoom >= entry.zoom) {
				if ((i+1 >= length) || (zoom < entries.get(i+1).zoom)) {
					return entry.value;
				}
			}
		}
		
		return null;
	}

	public List<ZoomEntry<T>> getEntries() {
		return entries;
	}

	public void put(int zoom, T value) {
		int length = entries.size();

        int i = 0;
        while(true){
            if (i >= length) {
                List<ZoomEntry<T>> newEntries = new ArrayList<>(length + 1);

                newEntries.addAll(entries);
                newEntries.add(new ZoomEntry<>(zoom, value));

                entries = Collections.unmodifiableList(newEntries);

                return;
            }

            ZoomEntry<T> entry = entries.get(i);

            // The first entry with a larger zoom marks the insertion point, which keeps the order:
            // put(5) into zooms 0 and 10 gives 0, 5, 10.
            if (zoom < entry.zoom) {
                List<ZoomEntry<T>> newEntries = new ArrayList<>(length + 1);

                newEntries.addAll(entries);
                newEntries.add(i, new ZoomEntry<>(zoom, value));

                entries = Collections.unmodifiableList(newEntries);

                return;
            }

            if (zoom == entry.zoom) {
                entry.value = value;

                return;
            }

            ++i;
        }
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (ZoomLevels.class != obj.getClass()) {
			return false;
		}
		
		ZoomLevels<?> comparable = (ZoomLevels<?>) obj;
		
		return entries.equals(comparable.entries);
	}
	
	@Override
	public int hashCode() {
		return entries.size();
	}
}
