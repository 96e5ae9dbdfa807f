package org.enhydra.shark.xpdl.elements;

/** Stand-in for the workflow engine: the choice of kind inside an XPDL activity (route, implementation or block). */
public class ActivityTypes {

    private final Activity activity;

    ActivityTypes(Activity activity) {
        this.activity = activity;
    }

    public Implementation getImplementation() {
        return (Implementation) activity.child("Implementation");
    }
}
