package com.elritec.hawssi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode. Parcelable only (not Serializable), so putExtra is unambiguous.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	/** Publication date as written in the track data; DateParser reads it. */
	private final String date;
	/** Length in seconds, 0 when unknown. */
	private final int duration;
	/** The podcast that published the episode. */
	private final String author;

	AudioItem(String uri, String title, String description, TrackType trackType, String date, int duration,
			String author) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes REMOTE, so trackType is never null and writeToParcel can call
		// name().
		this.trackType = trackType != null ? trackType : TrackType.REMOTE;
		this.date = date;
		this.duration = duration;
		this.author = author;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Items match by URI alone; titles and the other fields may differ.
		return a.uri == null ? b.uri == null : a.uri.equals(b.uri);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public String getDate() {
		return date;
	}

	public String getYear() {
		// This is the whole date string as stored; no year is cut out of it.
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public String getAuthor() {
		return author;
	}

	public String getArtist() {
		return author;
	}

	/** Episodes name no performers. */
	public String getPerformers() {
		return null;
	}

	/** Episodes belong to no album. */
	public String getAlbum() {
		return null;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLiveStream() {
		return trackType.isStream();
	}

	public boolean isLocal() {
		return trackType == TrackType.LOCAL;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the argument order in createFromParcel.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(date);
		dest.writeInt(duration);
		dest.writeString(author);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments from left to right, so the reads come in the order they
			// were written.
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readInt(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
