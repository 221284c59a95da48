package com.mivorio.dev545270.app764475;

/** 
 * Callback for the track info data request.
 * 
 */
		final class Podcast30854$15 implements ShoutcastInfoTask.ResultListener {
			final Podcast30854 owner;
			final AudioItem item;
			Podcast30854$15(Podcast30854 outerInstance, AudioItem ai) {
				owner = outerInstance;
				item = ai;
			}
			
			@Override
			public final void onResult(ShoutcastInfo result) {
				// display it
				owner.showTrackInfo(item, result);
			}
			
			@Override
			public final void onError(String badHtml, int errorCode) {
				// only keep the response for these error codes
				if (errorCode != -3 && errorCode != -1) {
					return;
				}
				owner.lastBadHtml = badHtml;
			}
		}
