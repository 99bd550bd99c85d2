/*
 * Event sent over the event bus with a type and an optional plan id; list-type events carry no id.
 */
package com.ixvabex.uprops.plan;

public class PlanEvent {
    public static final int EventType_List = 1;
    public static final int EventType_Detail = 2;
    private int mType = EventType_List;
    private String mPlanId = null;

    public PlanEvent(int type) {
        mType = type;
    }

    public PlanEvent(int type, String planId) {
        mType = type;
        mPlanId = planId;
    }

    public int getType() {
        return mType;
    }

    public String getPlanId() {
        return mPlanId;
    }
}
