/*
 * Receives fetched tweets on success, or cached tweets when fetching fails.
 */
package fr.bramero.rera.twitter;

import com.fenbenor.utils.twitter.TWNews;

import java.util.List;

public interface TwitterProcessing {
    public void onProcessingComplete(List<TWNews> news);
    public void onProcessingError(List<TWNews> news);
}
