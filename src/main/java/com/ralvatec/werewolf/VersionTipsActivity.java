/*
 * Shows a dialog that can't be dismissed, with AppConst.warnStr and a Reconnect button. The
 * "errorFlg" extra picks which step of the upload activity to retry before this activity closes.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class VersionTipsActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(VersionTipsActivity.this);
		builder.setCancelable(false);
		builder.setMessage(AppConst.warnStr);
		final String errorFlg =  getIntent().getStringExtra("errorFlg");
		builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
        	{
				try {	                	                	
					// If the extra is absent, errorFlg is null and equals throws; the catch prints
					// it, finish is skipped, and the activity stays open. Any other flag value
					// just closes it.
					if(errorFlg.equals("GetJSInfoError")){
						AppConst.UPLOAD_ACTIVITY.getJSAndGroupVersionInfo();
					}else if(errorFlg.equals("GetZipError")){
						AppConst.UPLOAD_ACTIVITY.searchUpdateZip();
					}
					finish();
				}catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});		
		builder.show();
    }

}
