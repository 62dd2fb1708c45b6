package com.fenvevio.sholawatnissasabyan;

/** Told a file's or asset's tags; metadata is never null, its fields may be. */
public interface OnFileMetadataReadyListener
{
	void onFileMetadataReady(FileMetaData metadata);
}
