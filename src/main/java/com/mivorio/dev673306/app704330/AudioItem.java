package com.mivorio.dev673306.app704330;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and what it is called.
 */
class AudioItem implements Parcelable {

	/** Where a track is played from; the value is its track type in the resource arrays. */
	enum Source {
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET("asset"),
		/** An audio file on a web server, which can be downloaded for offline use. */
		FILE("file"),
		/** A live stream, played as it comes and never downloaded. */
		STREAM("stream");

		final String type;

		Source(String type) {
			this.type = type;
		}

		boolean isLive() {
			return this == STREAM;
		}

		/** The source of a track type; null for a type that names no single track. */
		static Source of(String type) {
			for (Source source : values()) {
				if (source.type.equals(type)) {
					return source;
				}
			}
			// The match is exact and case-sensitive, so "Stream" gives null.
			return null;
		}
	}

	String uri;
	String title;
	String artist;
	String album;
	String year;
	String author;
	String description;
	Source source;

	AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that matches no track. */
	static AudioItem empty() {
		// Two empty items match each other, since matching compares only the source and the URI.
		return new AudioItem("", "", "", Source.ASSET);
	}

	static boolean isSameItem(AudioItem first, AudioItem second) {
		// True for two nulls; exactly one null gives false.
		return first == second || (first != null && first.matches(second));
	}

	/** Whether the other item is the same track: the same source at the same URI. */
	boolean matches(AudioItem other) {
		// Needs a non-null uri on this item. The title and the tags play no part.
		return other != null && source == other.source && uri.equals(other.uri);
	}

	boolean isDownloadable() {
		return source == Source.FILE;
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Whether the URI is a web address worth sharing with the title. */
	boolean hasRemoteUri() {
		// FILE and STREAM both count as remote.
		return source != Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(author);
		out.writeString(description);
		// createFromParcel reads the fields back in this exact order, and the source by its enum
		// name.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads uri, then title, matching the first two writes; description and source are
			// filled in below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.author = in.readString();
			item.description = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
