/*
 * Calls MySkinFragment's scoring methods directly on a fresh instance and checks fixed
 * answer-to-value tables, then drives BackStack with two fake screens that record every callback.
 * The quiz part checks single-answer scores and the combined skin type; the sunscreen part checks
 * SPF and water-resistance minutes; the BackStack part checks the order in which a parent and
 * child are asked to go back.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import spark64.uvlensandroidapplication.Fragments.MySkinFragment;
import spark64.uvlensandroidapplication.HelperClasses.BackStack;
import spark64.uvlensandroidapplication.HelperClasses.BackStackInterface;

/** The rules under My Skin: quiz scoring, the SPF and water-resistance values, and BackStack. */
@RunWith(RobolectricTestRunner.class)
public class MySkinRulesTest {

    @Test
    public void quizAnswersScoreIntoSkinType() {
        MySkinFragment mySkin = MySkinFragment.newInstance();
        // The eyes score is not the answer index: index 2 scores 0, 4 scores 1 and 8 scores 4.
        assertEquals(0, mySkin.interpretQuizResponse("eyes", 2));
        assertEquals(1, mySkin.interpretQuizResponse("eyes", 4));
        assertEquals(4, mySkin.interpretQuizResponse("eyes", 8));
        assertEquals(3, mySkin.interpretQuizResponse("freckles", 1));
        assertEquals(0, mySkin.interpretQuizResponse("hair", 0));
        // An answer with no score yields -1, as tan_depth index 0 does; a negative answer index
        // for skin still scores 0.
        assertEquals(-1, mySkin.interpretQuizResponse("tan_depth", 0));
        assertEquals(0, mySkin.interpretQuizResponse("skin", -3));

        // Unanswered extra questions are left out and the four basic ones scaled up: ceil(1 / 6 * 2).
        assertEquals(1, mySkin.calculateSkinType(1, 1, 1, 4, 0, 0, 0, 0));
        // All eight answered: eyes 4, skin 4, hair 4, freckles 4, extras 4 each gives ceil(32 / 6) = 6.
        assertEquals(6, mySkin.calculateSkinType(7, 4, 5, 0, 5, 5, 5, 5));
    }

    @Test
    public void sunscreenAnswersGiveSpfAndMinutes() {
        MySkinFragment mySkin = MySkinFragment.newInstance();
        // SPF indexes map to factors, for example 0 to 10, 2 to 30 and 3 to 50; water resistance
        // maps to minutes, 0 to 40 and 2 to 120; index -1 gives -1.
        assertEquals(10, mySkin.interpretSunscreenResponse("spf", 0));
        assertEquals(30, mySkin.interpretSunscreenResponse("spf", 2));
        assertEquals(50, mySkin.interpretSunscreenResponse("spf", 3));
        assertEquals(40, mySkin.interpretSunscreenResponse("water_resistance", 0));
        assertEquals(120, mySkin.interpretSunscreenResponse("water_resistance", 2));
        assertEquals(-1, mySkin.interpretSunscreenResponse("spf", -1));
    }

    @Test
    public void backStackGoesBackInOrderAndChildrenFirst() {
        Screen parent = new Screen();
        Screen child = new Screen();
        parent.child = child;
        // After these three pushes the parent's stack holds only 1, and the child's holds 7.
        parent.stack.push(1);
        parent.stack.push(2);
        parent.stack.push(1); // pushing the view below the top undoes the last push
        child.stack.push(7);

        // The first back goes to the child, whose stack is not empty; the parent is not asked to
        // move.
        parent.stack.pop();
        assertEquals(List.of(7), child.visited);
        assertEquals(List.of(), parent.visited);

        // With the child's stack used up, the child is sent up through superBackPressed and the
        // parent goes back to view 1.
        parent.stack.pop();
        assertEquals(1, child.ups);
        assertEquals(List.of(1), parent.visited);

        // The parent's stack is now empty too, so the parent itself is sent up.
        parent.stack.pop();
        assertEquals(1, parent.ups);
    }

    /**
     * Fake screen that records each goBack view and counts superBackPressed calls, with an
     * optional child returned as the current child.
     */
    private static class Screen implements BackStackInterface {
        final BackStack stack = new BackStack(this);
        final List<Integer> visited = new ArrayList<>();
        Screen child;
        int ups;

        @Override public BackStack getBackStack() { return stack; }
        @Override public BackStackInterface getCurrentChild() { return child; }
        @Override public void goBack(int view) { visited.add(view); }
        @Override public void superBackPressed() { ups++; }
    }
}
