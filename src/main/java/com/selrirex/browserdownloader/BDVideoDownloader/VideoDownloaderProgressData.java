/*
 * Holds one progress report from the downloader for its progress handler: file counts, a percent
 * for the current fragment, and the output and fragment names to show.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

public class VideoDownloaderProgressData {
    private int totalFiles;
    /**
     * Compared with totalFiles to get the overall percent.
     */
    private int currentFile;
    private int totalProgress;
    /**
     * Percent received of the current fragment, shown on its own bar.
     */
    private int currentFragmentProgress;
    private String outFileName;
    private String currentFragmentName;

    public VideoDownloaderProgressData(int _totalFiles, int _currentFile, int _totalProgress,
                                       int _currentFragmentProgress, String _outFileName, String _currentFragmentName){
        totalFiles = _totalFiles;
        currentFile = _currentFile;
        totalProgress = _totalProgress;
        currentFragmentProgress = _currentFragmentProgress;
        outFileName = _outFileName;
        currentFragmentName = _currentFragmentName;
    }

    public int getCurrentFile(){ return currentFile; }
    public String getCurrentFragmentName(){ return currentFragmentName; }
    public int getCurrentFragmentProgress(){ return currentFragmentProgress; }
    public String getOutFileName(){ return outFileName; }
    public int getTotalFiles(){ return totalFiles; }
    public int getTotalProgress(){ return totalProgress; }
}
