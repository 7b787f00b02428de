/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result goes to the owner's
 * showTrackInfo. An error clears the pending request and runs the failure runnable directly on the
 * calling thread.
 */
package com.mivorio.dev673306.app704330;

final class AudioResultListener implements MetadataFetchTask.ResultListener {
	final Audio224941 owner;
	final AudioItem item;

	AudioResultListener(Audio224941 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url,  int code) {
		// Only these codes keep the URL.
		switch (code) {
			case MetadataFetchTask.ERROR_NO_PAGE: case MetadataFetchTask.ERROR_BAD_PAGE:
				{
					owner.lastBadHtml = url;

					break;
				}
			default: break;
		}
		Audio224941.clearTrackInfoRequest(owner);
		new AudioTrackInfoErrorRunnable(owner).run();
	}
}
