package com.caldalix.wrc2014;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.Iterator;

// ===================
// Callback for the achievements data
class AchievementResults implements ResultCallback<Achievements.LoadAchievementsResult>
{
	@Override
	public void onResult(Achievements.LoadAchievementsResult result)
	{
		// A failed load leaves the login state as it was and marks the achievements failed, so the
		// readers in GPlayActivity report them as not available.
		if (!result.getStatus().isSuccess())
		{
			Log.i("GPlay:AchievementResults", "Error loading achievements:" + result.getStatus());
			GPlayActivity.s_achievementState	= GPlayActivity.AchievementState.AS_failed;
			return;
		}

		AchievementBuffer aBuf = result.getAchievements();

		// TODO: Why is this not a comprehensive list of all achievements? 
		//       Can we not access achievemetns that are not yet fullfilled?
		Iterator<Achievement>	iter = aBuf.iterator();
		while( iter.hasNext() )
		{
			Achievement ach = iter.next();
			Log.i("GPlay:AchievementResults", "ACHIEVE: " + ach.getAchievementId() + ":" + ach.getState());
		}

		// The buffer is stored before the state becomes AS_loaded, because the readers in
		// GPlayActivity only walk s_achBuffer once they see AS_loaded.
		GPlayActivity.s_achBuffer		= result.getAchievements();
		GPlayActivity.s_achievementState	= GPlayActivity.AchievementState.AS_loaded;
		// This replaces the 4 set on sign-in success with 1, so a value of 1 means the
		// achievements have arrived.
		GPlayActivity.m_loginState		= 1;
	}
}
