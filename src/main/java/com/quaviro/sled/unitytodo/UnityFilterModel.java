package com.quaviro.sled.unitytodo;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UITools;

import java.io.Serializable;
import java.util.Date;

/**
 * Filter of the unified to-do screen: list type (0 to-do, 1 to-read, 2 done), title keyword and
 * created-time range. Passed between screens as a Serializable extra.
 */
public class UnityFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int type;
    protected String keyword;
    protected Date startTime;
    protected Date endTime;

    public UnityFilterModel() {
    }

    public UnityFilterModel(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        if (type == 1) {
            return UITools.getLocaleTextResource(R.string.wait_read);
        } else if (type == 2) {
            return UITools.getLocaleTextResource(R.string.have_handle_not_bracket);
        }
        return UITools.getLocaleTextResource(R.string.gtasks);
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * The start time as sent to the server (ms since epoch, like the paging cursor); null when unset.
     */
    public String getStartTimeParam() {
        return startTime == null ? null : String.valueOf(startTime.getTime());
    }

    public String getEndTimeParam() {
        return endTime == null ? null : String.valueOf(endTime.getTime());
    }

    /**
     * Two filters are equal when they pick the same list type (used to mark the chosen type).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnityFilterModel)) return false;
        return type == ((UnityFilterModel) o).type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
