/*
 * Receives SetRingtoneService's success and error broadcasts, registered by Audio122754 in
 * onStart; neither branch acts on the intent, so the activity shows no result for either outcome.
 */
package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver
    extends BroadcastReceiver {
    final Audio122754 activity;

    public SetRingtoneReceiver( Audio122754 activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = intent.getAction();

        if ( "fr.pellalix.rap.SetRingtoneService.RINGTONE_SET"
             .equals( action ) ) {
        } else if ( "fr.pellalix.rap.SetRingtoneService.ERROR"
                    .equals( action ) ) {
        }
    }

}
