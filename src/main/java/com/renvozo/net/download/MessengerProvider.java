/*
 * A single-method interface, so a caller can supply its Messenger as a lambda.
 */
package com.renvozo.net.download;

import android.os.Messenger;

/**
 * Hands DownloadService.startDownload the Messenger that gets 60001 when the service starts.
 */
public interface MessengerProvider {
    Messenger getMessenger();
}
