package app.audiocall.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.audio_call.CallHost.visitors;
import static ru.solnorix.vdv.ui.audio_call.CallHost.waitFor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.audio_call.AudioCallActivity;
import ru.solnorix.vdv.ui.audio_call.CallHost;

/** The call notification's actions, tapped while the stand-in calls. */
@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void notificationActionsAnswerOpenTheDoorAndEndTheCall() throws Exception {
        try (CallHost host = new CallHost("Gate")) {
            host.servers[0].startCall();
            assertTrue(waitFor(5000, () -> host.state.state == 33));
            // Answer: the call screen opens and answers by itself
            tap(0);
            AudioCallActivity screen = host.nextScreen();
            assertTrue(waitFor(3000, () -> host.state.state == 35 && host.servers[0].audioHeard() > 0));
            long answered = System.currentTimeMillis();
            // the call's notification: stop, open door. The door is confirmed and the call goes on
            tap(1);
            assertTrue(waitFor(3000, () -> host.state.state == 35 && host.state.getPreviousState() == 36));

            // back to the call from its notification after the screen was left: the timer goes on
            host.screen.pause().stop().destroy();
            waitFor(2000, () -> System.currentTimeMillis() - answered > 1100);
            send(shadowOf(manager()).getNotification(2).contentIntent);
            screen = host.nextScreen();
            TextView timer = screen.findViewById(R.id.chronometer);
            assertTrue(waitFor(2000, () -> timer.getText().toString().matches("00:0[1-3]")));
            assertEquals(View.VISIBLE, timer.getVisibility());

            // stop during the call hangs up
            tap(0);
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall() && host.state.state == 32));

            // a new call: its notification opens the screen, and dismiss rejects the call
            host.screen.pause().stop().destroy();
            host.servers[0].startCall();
            assertTrue(waitFor(5000, () -> host.state.state == 33));
            send(shadowOf(manager()).getNotification(2).contentIntent);
            screen = host.nextScreen();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btAcceptCall).getVisibility());
            tap(1);
            assertTrue(waitFor(3000, () -> !host.servers[0].inCall()));
            assertEquals(37, host.state.state);
            assertTrue(waitFor(1000, () -> visitors().equals("0 Gate\n2 Gate\n")));
        }
    }

    @Test
    public void notificationActionsReachTheServiceStartedAgain() throws Exception {
        new CallHost("Gate").close(); // [4]: the service ends its loop and stops
        AppHost.reset(); // Android makes a new service when it is started again
        try (CallHost host = new CallHost("Gate")) {
            host.servers[0].startCall();
            assertTrue(waitFor(5000, () -> host.state.state == 33));
            tap(2); // open door
            assertEquals(36, host.state.state);
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void tap(int action) throws Exception {
        send(shadowOf(manager()).getNotification(2).actions[action].actionIntent);
    }

    /**
     * Taps a PendingIntent. Android keeps a copy of the Intent with the extras it had when the
     * PendingIntent was made; Robolectric keeps the Intent itself, which the app reuses for all the
     * call actions, putting in turn the ACTION of request codes 0 to 3. So a broadcast goes with the
     * ACTION of its request code.
     */
    private static void send(PendingIntent intent) throws Exception {
        ShadowPendingIntent shadow = shadowOf(intent);
        if (shadow.isBroadcast()) {
            String[] actions = {"ANSWERED", "DISMISSED", "DOOR_OPENED", "OPEN_ACTIVITY"};
            AppHost.app().sendBroadcast(new Intent(shadow.getSavedIntent()).putExtra("ACTION", actions[shadow.getRequestCode()]));
        } else {
            intent.send();
        }
        waitFor(100, () -> false);
    }
}
