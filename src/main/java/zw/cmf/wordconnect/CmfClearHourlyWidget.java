/*
 * Clear widget that asks the verse pool for an hourly draw.
 */
package zw.cmf.wordconnect;

/** Scripture Clear widget that draws a new verse every hour. */
public class CmfClearHourlyWidget extends CmfClearVerseWidget {
  @Override protected boolean hourly() { return true; }
}
