package zw.cmf.wordconnect;

import androidx.core.content.FileProvider;

/** The app's FileProvider for sharing files as content:// URIs. */
public class CmfFileProvider extends FileProvider {}
