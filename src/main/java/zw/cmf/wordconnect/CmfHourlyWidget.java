/*
 * Widget that asks the verse pool for an hourly draw.
 */
package zw.cmf.wordconnect;

/** Same pool, fresh draw every hour. */
public class CmfHourlyWidget extends CmfVerseWidget {
  @Override protected boolean hourly() { return true; }
}
