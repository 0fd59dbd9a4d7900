/*
 * A log4j daily rolling file appender that surrounds each write with log points named "log" from
 * SpringMethodLogPointAop, so the time spent writing and rolling the file falls between the
 * points' start and end.
 */
package com.telsarex.oms.commons.log.appender;

import com.telsarex.oms.commons.log.LogPoint;
import com.telsarex.oms.commons.log.db.SpringMethodLogPointAop;

import java.util.List;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class LogPointRollingFileAppender extends DailyRollingFileAppender {

    @Override
    public void doAppend(LoggingEvent event) {
        List<LogPoint> lps = SpringMethodLogPointAop.createLogPoints("log");
        try {
            super.doAppend(event);
        } finally {
            //前面的日志记录，不管有没有抛异常，结束记录
            SpringMethodLogPointAop.endLogPoints(lps);
        }
    }
}
