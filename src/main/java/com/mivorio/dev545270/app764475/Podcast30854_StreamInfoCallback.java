package com.mivorio.dev545270.app764475;

/** 
 * Callback for the track info data request.
 * 
 */
		final class Podcast30854_StreamInfoCallback implements ShoutcastInfoTask.ResultListener {
			final Podcast30854 owner;
			final AudioItem item;
			Podcast30854_StreamInfoCallback(Podcast30854 screen, AudioItem audioItem) {
				owner = screen;
				item = audioItem;
			}
			
			/**
			 * After a failed lookup this runs with null, right after onError; showTrackInfo gets
			 * the null as is.
			 */
			@Override
			public final void onResult(ShoutcastInfo result) {
				// display it
				owner.showTrackInfo(item, result);
			}
			
			/**
			 * On failure this runs before onResult.
			 */
			@Override
			public final void onError(String streamUri, int errorCode) {
				// only remember the stream for these error codes
				if (errorCode != ShoutcastInfoTask.ERROR_FORMAT && errorCode != ShoutcastInfoTask.ERROR_RESPONSE) {
					return;
				}
				// An I/O error is not remembered, so that stream can be tried again later.
				owner.lastBadHtml = streamUri;
			}
		}
