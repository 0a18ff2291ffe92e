/*
 * Holds a period between two dates, where a null date means the period is open on that side.
 */
package torn.util;

import java.util.Date;

public final class TimePeriod {
    private final Date beginDate;
    private final Date endDate;

    public TimePeriod(long beginDate, long endDate) {
        // Long.MIN_VALUE and Long.MAX_VALUE act as open-ended markers and become null dates.
        this((beginDate == Long.MIN_VALUE) ? null : new Date(beginDate),
                (endDate == Long.MAX_VALUE) ? null : new Date(endDate));
    }

    public TimePeriod(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getPeriodLength() {
        // Open periods report Long.MAX_VALUE; otherwise the milliseconds between the ends, e.g.
        // 1000 to 4000 gives 3000.
        if ((beginDate == null) || (endDate == null)) {
            return Long.MAX_VALUE;
        }
        else {
            return endDate.getTime() - beginDate.getTime();
        }
    }
}
