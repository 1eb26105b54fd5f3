/*
 * Launches JuQing under Robolectric and checks that it ends up as ElvolorAndroid.ta.main_activity
 * and that ta.mHelper is set.
 */
package com.elvolor.juqing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvolor.platform.ElvolorAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuQingTest {
    @Test
    public void startJoinsTheBridge() {
        // setupActivity runs the create, start and resume steps, so onCreate has finished before
        // the checks.
        JuQing game = Robolectric.setupActivity(JuQing.class);
        assertSame(game, ElvolorAndroid.ta.main_activity);
        assertTrue(ElvolorAndroid.ta.mHelper != null);
    }
}
