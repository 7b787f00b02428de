/*
 * Runs as a background load task that points a MediaMetadataRetriever at one asset's descriptor
 * range and builds a TrackInfo with LocalMetadataTask.read. It hands that TrackInfo, or null, to
 * the listener.
 */
package com.mivorio.dev673306.app704330;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only descriptors[0] is read, and try-with-resources closes it. Any IO or runtime failure
		// returns null, which the listener still receives. The retriever is released in finally on
		// both paths.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return LocalMetadataTask.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			LocalMetadataTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
