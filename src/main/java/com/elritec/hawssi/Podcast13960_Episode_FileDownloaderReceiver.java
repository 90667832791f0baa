/*
 * Shows FileDownloader broadcasts about the shown episode's URL on its screen. Byte progress goes
 * to the status line and the download bar; cancellation and errors go to the status line with the
 * bar hidden. Every branch ends with updateMenuItems, so the download, cancel and delete items
 * follow the new state. Broadcasts about other URLs are ignored.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast13960_Episode_FileDownloaderReceiver extends BroadcastReceiver 
	{
		final Podcast13960_Episode episode;

		public Podcast13960_Episode_FileDownloaderReceiver(Podcast13960_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.elritec.hawssi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					long progress = intent.getLongExtra("com.elritec.hawssi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.elritec.hawssi.extra.TOTAL_BYTES", 0);					
					// With a known total, the message shows progress out of total and the bar is
					// scaled by toProgressValue. The bar stays visible until the two converted
					// values are equal. With a total of 0, only the byte count so far is shown.
					if (total > 0)
					{
						episode.setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));						
						int progressValue = TimeFormatter.toProgressValue(progress);
						int totalValue = TimeFormatter.toProgressValue(total);

						if (episode.downloadProgress == null)
						{
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null)
						{
							episode.downloadProgress.setMax(totalValue);
							episode.downloadProgress.setProgress(progressValue);
					        episode.downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						episode.setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));						
					}					
					episode.updateMenuItems();
				}				
			}
			else if ("com.elritec.hawssi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					episode.updateStatusText(CacheStatus.CANCELLED);

					if (episode.downloadProgress == null)
					{
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null)
					{
						episode.downloadProgress.setVisibility(View.GONE);
					}
						
					episode.updateMenuItems();
				}				
			}
			else if ("com.elritec.hawssi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					// A non-empty ERROR_MESSAGE is shown inside the error_message string;
					// otherwise the generic ERROR status text is used.
					String errorMessage = intent.getStringExtra("com.elritec.hawssi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));						
					}
					else
					{
						episode.updateStatusText(CacheStatus.ERROR);
					}

					if (episode.downloadProgress == null)
					{
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null)
					{
						episode.downloadProgress.setVisibility(View.GONE);
					}
						
					episode.updateMenuItems();
				}				
			}
		}
	}
