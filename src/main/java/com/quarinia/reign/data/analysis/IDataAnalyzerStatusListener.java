package com.quarinia.reign.data.analysis;

/**
 * Implemented by callers that want progress reports while analysis runs.
 */
public interface IDataAnalyzerStatusListener {

    /**
     * Callback to indicate the progress of the data analyzer.
     */
    void
    onAnalysisProgress(int percentDone);
    
    
}
