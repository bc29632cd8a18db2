package com.quarinia.reign.data.models;

import org.joda.time.DateTime;

/**
 * ActivityGoal class to store recommended activity goals and the commentary for the going after the goal
 */
public class ActivityGoalRecommendation{
    public static final int RECOMMENDED_ACTIVITY_GOAL = 1;
    public static final int DEFAULT_ACTIVITY_GOAL = 2;
    public static final int COMMENTARY_CODE = 4;
    
    // Recommendation is valid based on the date
    private int recommendedActivityGoal;
    private int defaultActivityGoal;
    private int commentaryCode;
    private DateTime date;
    
    /* constructor for an activity goal recommendation dated now
       @param recommendedActivityGoal - the recommended activity goal
       @param defaultActivityGoal - default activity goal used once the recommendation is older than a day
       @param commentaryCode - commentary code
     */
    public ActivityGoalRecommendation(int recommendedActivityGoal, int defaultActivityGoal,
                                      int commentaryCode){
        // The one-day validity window starts at the moment this object is constructed.
        this(DateTime.now(), recommendedActivityGoal, defaultActivityGoal, commentaryCode);
    }
    
    public ActivityGoalRecommendation(DateTime date, int recommendedActivityGoal, int defaultActivityGoal,
                                      int commentaryCode){
        this.date = date;
        this.recommendedActivityGoal = recommendedActivityGoal;
        this.defaultActivityGoal = defaultActivityGoal;
        this.commentaryCode = commentaryCode;
    }
    
    public DateTime getDate() {
        return date;
    }
    
    public int getRecommendedActivityGoal() {
        return recommendedActivityGoal;
    }
    
    /**
     * Only the recommended goal can be changed. The date stays as it was, so setting a new goal
     * does not extend its validity.
     */
    public void setRecommendedActivityGoal(int recommendedActivityGoal) {
        this.recommendedActivityGoal = recommendedActivityGoal;
    }
    
    public int getDefaultActivityGoal() {
        return defaultActivityGoal;
    }
    
    public int getCommentaryCode() {
        return commentaryCode;
    }
    
    public int getCurrentActivityGoal() {
        // The recommended goal is used only while the date is strictly later than one calendar day
        // before now. For example, one dated Monday 10:00 gives the recommended goal at Tuesday
        // 09:59 and the default goal from Tuesday 10:00. A null date throws NullPointerException.
        return getDate().isAfter(DateTime.now().minusDays(1)) ? getRecommendedActivityGoal() : getDefaultActivityGoal();
    }
}
