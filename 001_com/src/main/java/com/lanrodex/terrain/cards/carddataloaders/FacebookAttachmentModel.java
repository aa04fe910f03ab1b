/*
 * Holds one feed attachment's fields, with nested Media, Photo and Image classes for its media
 * items. The fields have no setters; besides the lazy caches, only setPictureSource and
 * Media.getSrc write to them. The getters derive display values: a media type taken from the first
 * media item and cached, text fallback chains, and a media array capped at MAX_PHOTOS.
 * setPictureSource swaps each media item's src for a wider image or for a large source looked up
 * by fb_object_id.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import java.util.Map;

public class FacebookAttachmentModel {
	/**
	 * Cap on the number of media items getMedia returns.
	 */
	public static final int MAX_PHOTOS = 4;
	
	private static final String TYPE_UNKNOWN = "unknown";
	private static final String TYPE_PHOTO = "photo";
	private static final String TYPE_VIDEO = "video";
	private static final String TYPE_LINK = "link";
	
	private String mediaType;
	private String type;
	private String description;
	private String caption;
	private String name;
	private String href;
	private String fb_object_id; // key into the photo id to big source map
	private String fb_object_type;

	private Media media[];
	
	/**
	 * Lazily built copy of the first MAX_PHOTOS media items, kept once built.
	 */
	private Media mediaTruncated[];
	
	protected class Media {
		protected class Photo {
			protected class Image {
				private int width;
				private int height;
				private String src;
				
				public int getWidth() {
					return width;
				}
				
				public int getHeight() {
					return height;
				}
				
				public String getSrc() {
					return src;
				}
			}
			
			private Image images[];
			
			public Image[] getImages() {
				return images;
			}
		};
		
		private String type;
		private String src;
		private String href;
		private String alt;
		private String caption;
		private String description;
		
		private Photo photo;
		
		public String getSrc() {
			// Writes the rewritten value back, so later calls return it directly; replaceAll
			// treats the pattern as a regex, so each dot matches any character, and "a_s.jpg"
			// becomes "a_n.jpg".
			if (src != null && src.endsWith("_s.jpg")) {
				src = src.replaceAll("_s.jpg", "_n.jpg");
			}
			
			return src;
		}

        public String getHref() {
            return href;
        }
		
		/**
		 * Returns the first non-empty value among caption, alt and description, and otherwise
		 * href, even when href is null or empty.
		 */
		public String getText() {
			if (caption != null && caption.length() > 0) {
				return caption;
			}
			
			if (alt != null && alt.length() > 0) {
				return alt;
			}
			
			if (description != null && description.length() > 0) {
				return description;
			}

			return href;
		}

        public boolean getIsLink() {
            return type != null && type.equalsIgnoreCase(TYPE_LINK);
        }
		
		public boolean getIsVideo() {
			return type != null && type.equalsIgnoreCase(TYPE_VIDEO);
		}
		
		public boolean getIsPhoto() {
			return type != null && type.equalsIgnoreCase(TYPE_PHOTO);
		}
	}

	/**
	 * Cached after the first call, so later changes to media do not affect it; a first media item
	 * with a null type gives "unknown".
	 */
	public String getMediaType() {
		if (mediaType != null) {
			return mediaType;
		}
		
		if (media != null && media.length > 0) { 
			mediaType = media[0].type;
		}
		
		if (mediaType == null) {
			mediaType = TYPE_UNKNOWN;
		}
		
		return mediaType;
	}

	/**
	 * These checks go through getMediaType(), so the cached field is filled on first use.
	 */
	public boolean getIsPhoto() {
		return getMediaType().equals(TYPE_PHOTO);
	}
	
	public boolean getIsVideo() {
		return getMediaType().equals(TYPE_VIDEO);
	}
	
	public boolean getIsLink() {
		return getMediaType().equals(TYPE_LINK);
	}
	
	/**
	 * Exactly one photo item makes getHasPhoto true and more than one makes getHasMultiplePhotos
	 * true; zero items leaves both false.
	 */
	public boolean getHasPhoto() {
		return getIsPhoto() && media != null && media.length == 1;
	}
	
	public boolean getHasMultiplePhotos() {
		return getIsPhoto() && media != null && media.length > 1;
	}
	
	public String getDescription() {
		if (description != null && description.length() > 0) {
			return description;
		}
		
		return "";
	}
	
	public String getCaption() {
		if (caption != null && caption.length() > 0) {
			return caption;
		}
		
		return "";
	}
	
	public String getName() {
		if (name != null && name.length() > 0) {
			return name;
		}
		
		return "";
	}
	
	/**
	 * Fallback order is description, caption, the first media item's text, name, then ""; because
	 * Media.getText falls back to href, name is reached only when there is no media or the first
	 * item's href is null.
	 */
	public String getDisplayText() {
		if (description != null && description.length() > 0) {
			return description;
		}
		
		if (caption != null && caption.length() > 0) {
			return caption;
		}
		
		if (media != null && media.length > 0) {
			if (media[0].getText() != null) {
				return media[0].getText();
			}
		}
		
		if (name != null && name.length() > 0) {
			return name;
		}
		
		return "";
	}
	
	public String getHref() {
		return href;
	}

    /**
     * With six media items the first four are copied and cached; with three the original array is
     * returned and nothing is cached.
     */
    public Media[] getMedia() {
		if (mediaTruncated != null) {
			return mediaTruncated;
		} else if (media != null && media.length > MAX_PHOTOS) {
			mediaTruncated = new Media[MAX_PHOTOS];
			for (int i = 0; i < MAX_PHOTOS; i++) {
				mediaTruncated[i] = media[i];
			}
			
			return mediaTruncated;
		}
		
        return media;
    }
	
	/**
	 * For each media item, the first image wider than 300 becomes its src. foundLargeImage is set
	 * once for the whole loop, so after any item has found a wide image the map is no longer
	 * consulted for later items.
	 */
	protected void setPictureSource(Map<String, String> mapPhotoIdToSrcBig) {
		if (media == null || media.length == 0) {
			return;
		}
		
		boolean foundLargeImage = false;
		for (int s = 0; s < media.length; s++) {
			Media med = media[s];
			if (med != null && med.photo != null) {
				Media.Photo.Image[] images = med.photo.images;
				if (images != null && images.length > 0) {
					for (int i = 0; i < images.length; i++) {
						Media.Photo.Image image = images[i];
						if (image != null && image.width > 300) {
							med.src = image.src;
							foundLargeImage = true;
							break;
						}
					}
				}
			}
			
			// The map is keyed by the attachment-level fb_object_id, so every media item that gets
			// here receives the same large source.
			if (!foundLargeImage && mapPhotoIdToSrcBig != null && fb_object_id != null) {
				String src_big = mapPhotoIdToSrcBig.get(fb_object_id);
				if (src_big != null && src_big.length() > 0) {
					med.src = src_big;
				}
			}
		}
	}
}
