/*
 * Hands out tagged loggers that forward each message with a numeric severity to a static output
 * list shared by every instance, and seeds that list with a LogcatOutput when the class loads.
 * Each level method funnels into log, which filters by the instance's enabled flag and threshold
 * and then calls each registered output in insertion order.
 */
package com.fensatec.midplat.core.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Logger implements ILogger
{
    private static List<ILoggerOutput> smOutputList = Collections.synchronizedList(new ArrayList<ILoggerOutput>());
    private String mTag = "";
    private String mSubTag = "";
    private boolean mIsEnabled = true;
    /**
     * Minimum severity passed on; the default 1 (verbose) lets every level through.
     */
    private int mLevel = 1;

    static {
        addOutput(new LogcatOutput());
    }

	/**
	 * A Class gives its simple name, a String is used as is, any other object gives its runtime
	 * class's simple name, and null gives an empty tag; for example getLogger(this) inside CPUInfo
	 * yields the tag CPUInfo. Each call creates a new instance with its own flag and level.
	 */
	public static ILogger getLogger(Object cls) {
        String tag = "";
        if (cls != null){
            if (cls instanceof Class) {
                tag = ((Class) cls).getSimpleName();
            } else if (cls instanceof String){
                tag = (String)cls;
            } else {
                tag = cls.getClass().getSimpleName();
            }
        }
        
		ILogger logger = new Logger(tag);
		return logger;
	}

	/**
	 * Null, and any output already present by equals, is ignored, so registering the same output
	 * twice does not double its messages.
	 */
	public static void addOutput(ILoggerOutput output){
	    if (output == null)
	        return;
	    if (smOutputList.contains(output))
	        return;
	    smOutputList.add(output);
    }


	private Logger(String tag) {
		if (tag != null) {
			mTag = tag;
		}
	}

    // ///////////////// API ///////////////////////////////////////////////////////
    // Levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 fatal
    @Override
    public void fetal(String msg, Throwable ex) {
        log(6, mTag, msg, ex);
    }

    @Override
    public void fetal(String msg) {
        fetal(msg, null);
    }

    @Override
    public void fetal(Throwable throwable) {
        // A null throwable logs an empty message; otherwise its getMessage result, which may
        // itself be null, becomes the text.
        fetal((null==throwable) ? "":throwable.getMessage(), throwable);
    }

    @Override
    public void error(String msg, Throwable ex) {
        log(5, mTag, msg, ex);
    }

    @Override
    public void error(String msg) {
        error(msg, null);
    }

    @Override
    public void error(Throwable e) {
        error((e == null) ? "" : e.getMessage(), e);
    }

    @Override
    public void warn(String msg, Throwable ex) {
        log(4, mTag, msg, ex);
    }

    @Override
    public void warn(String msg) {
        warn(msg, null);
    }

    @Override
    public void warn(Throwable e) {
        warn((e == null) ? "" : e.getMessage(), e);
    }

    @Override
    public void info(String msg, Throwable ex) {
        log(3, mTag, msg, ex);
    }

    @Override
    public void info(String msg) {
        info(msg, null);
    }
    
    @Override
    public void info(Throwable e) {
        info((e == null) ? "" : e.getMessage(), e);
    }

    @Override
    public void debug(String msg, Throwable ex) {
        log(2, mTag, msg, ex);
    }
    
    @Override
    public void debug(String msg) {
        debug(msg, null);
    }

    @Override
    public void debug(Throwable e) {
        debug((e == null) ? "" : e.getMessage(), e);
    }

    @Override
    public void verbose(String msg, Throwable ex) {
        log(1, mTag, msg, ex);
    }

    @Override
    public void verbose(String msg) {
        verbose(msg, null);
    }

    @Override
    public void verbose(Throwable e) {
        verbose((e == null) ? "" : e.getMessage(), e);
    }

	private void log(int level, String tag, String msg, Throwable ex) {
	    // Filtering is per instance: after level(4), debug (2) returns here without output, while
	    // warn (4) and error (5) pass.
	    if (!mIsEnabled || level < mLevel)
	        return;
	    // Iterates a copy so that an addOutput on another thread during the loop cannot disturb
	    // it.
	    for (ILoggerOutput output: new ArrayList<ILoggerOutput>(smOutputList)) {
            if (output != null) {
                // A failing output is reported and skipped, so the rest still receive the message
                // and the caller never sees the error.
                try {
					output.log(level, tag, msg, ex);
				} catch (Throwable e) {
                	e.printStackTrace();
				}
            }
        }
    }

    @Override
	public ILogger enabled(boolean enabled) {
        mIsEnabled = enabled;
        return this;
    }
	
    @Override
	public ILogger level(int level) {
        mLevel = level;
        return this;
    }
	
    @Override
	public ILogger subTag(String tag) {
        if (tag != null) {
        	mSubTag = tag;
        } else {
        	mSubTag = "";
        }
        return this; 
    }
}
