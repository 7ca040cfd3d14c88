/*
 * A broadcast receiver holding an Audio122754 field; its onReceive takes no action on any intent.
 */
package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio122754 activity;

    @Override
    public void onReceive( Context context, Intent intent )
    {
    }

}
