/*
 * A Unity player activity that passes its creation, new-intent, permission-result and
 * activity-result callbacks to the NPAccount singleton, always with this activity. It also ignores
 * the back button and offers a debug-log helper. Each hand-off except the permission result runs
 * after the superclass method.
 */
package com.callalin.pr;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import kr.co.nexon.npaccount.NPAccount;

public class PRMainActivity extends UnityPlayerActivity
{

	@Override
    protected void onCreate(Bundle savedInstanceState)	
	{
		super.onCreate(savedInstanceState);
        // Runs once the superclass has set up the Unity player, and passes on the same saved state
        // it received.
        NPAccount.getInstance(this).onActivityCreated(this, savedInstanceState);		
    }
	
	@Override
	public void onBackPressed()
	{
		// Back button is intentionally ignored
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		NPAccount.getInstance(this).onNewIntent(intent);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
    	NPAccount.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        NPAccount.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}

    /**
     * Writes szMsg at debug priority under tag szTag through android.util.Log.
     */
    public void LogDebug(String szTag, String szMsg)
    {
        android.util.Log.d(szTag, szMsg);
    }

}
