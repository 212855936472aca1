/*
 * When updated, logs an "/upgrade" page view through the activity's analytics, then opens the
 * stored URL with an ACTION_VIEW intent. startActivity throws ActivityNotFoundException if no app
 * can handle it.
 */
package com.mironia.SpaceOut;

import android.content.Intent;
import android.net.Uri;

import com.mironia.Z3DLib.scene.SegmentCollider;

final class UpgradeAction extends SegmentCollider
{
	private final String url;
	private SpaceOut activity;
	
	UpgradeAction(SpaceOut activity, String url)
	{
		super();
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public final void onUpdate()
	{
		this.activity.analytics.trackPageView("/upgrade");
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
		this.activity.startActivity(intent);
	}
}
