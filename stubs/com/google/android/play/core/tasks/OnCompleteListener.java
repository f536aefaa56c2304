// Stand-in for Google Play's in-app review (Play Core is not served here): called when a Task
// completes.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
