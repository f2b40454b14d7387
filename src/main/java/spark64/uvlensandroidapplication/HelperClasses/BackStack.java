package spark64.uvlensandroidapplication.HelperClasses;

import java.util.Stack;

/**
 * This class sets and deletes entries on the back stack that it requires
 * pop() either:
 *  - Passes the command down to the current child (and all its children) to back out
 *  - Goes back on its own (if the child didn't handle it)
 *  - Passes it up through superBackPressed() if nothing is left on this stack
 */
public class BackStack {
    private BackStackInterface inter;

    private Stack<Integer> viewBackStack = new Stack<>();
    /**
     * nextBack is the view the next back press returns to. Integer.MIN_VALUE means none, so that
     * id can never be pushed.
     */
    private int nextBack = Integer.MIN_VALUE;
    //set while going back, so that the views shown on the way are not pushed to the stack
    private boolean goingBack = false;

    public BackStack(BackStackInterface inter) { this.inter = inter;  }


    /**
     * tries to back up a level
     */
    private boolean tryPop() {
            //allow children to handle backpresses first
            BackStackInterface childInter = inter.getCurrentChild();
            // Children are tried first. A child with nothing left calls its own superBackPressed()
            // before returning false, and then this level still tries to go back.
            if (childInter != null && childInter.getBackStack().tryPop()) {
                //this class (i.e., the parent) will just need to stay on its current fragment if handled by the child
                return true;
            }

            if (!viewBackStack.isEmpty() || nextBack != Integer.MIN_VALUE) {
                // goingBack makes push() ignore the views that goBack() shows on the way.
                goingBack = true;
                inter.goBack(nextBack);
                //pop the most recent from the backstack
                if (!viewBackStack.isEmpty()) {
                    // Trace: push(1), push(2) gives stack [1] and nextBack 2. The first pop goes
                    // to 2, the next goes to 1, and the third reaches superBackPressed().
                    nextBack = viewBackStack.pop();
                } else {
                    nextBack = Integer.MIN_VALUE;
                }
                goingBack = false;
                return true;
            } else {
                //if everything is on its default, pass the back press up to the parent
                inter.superBackPressed();
            }
            return false;
    }

    //wipe out this backStack, so that pressing back with goBack()'s doesn't just send you right back
    public void clear() {
        // Children's stacks are not touched.
        viewBackStack.clear();
        nextBack = Integer.MIN_VALUE;
    }

    public void pop() {
        tryPop();
    }

    //set the view to return to when the back button is pressed
    public void push(int view) {

        //return if we're in the process of going back, or if the new value is the same as the next one
        if (goingBack || view == nextBack) { return; }
        // Pushing the view that is already on top undoes the last push. Trace: push(1), push(2),
        // push(1) leaves an empty stack with nextBack 1.
        if (!viewBackStack.isEmpty() && view == viewBackStack.peek()) {
            //if we're going back on the stack, pop instead of push
            viewBackStack.pop();
        } else {
            //if we're going to the next value, push the old one onto the stack
            if (nextBack != Integer.MIN_VALUE) {viewBackStack.push(nextBack);}
        }
        nextBack = view;
    }

}
