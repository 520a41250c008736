/*
 * Reminder screen that is left only by entering the password. A correct entry restarts
 * FangchenmiService with the stored time and closes the screen. The key handlers consume back,
 * search, home and menu so that nothing else dismisses it.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.dao.FangchenmiStore;
import com.pelsara.jyeducation803.service.FangchenmiService;

/**
 * 防沉迷提醒界面，输入正确密码后重新计时
 */
public class ActivityFangchenmiWarn extends FrameActivity {
	
	Button confirmButton;
	EditText passwordEdit;
	
	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			FangchenmiStore store = new FangchenmiStore(ActivityFangchenmiWarn.this);			
			
			String password = store.readPassword();
			String passwordInput = passwordEdit.getText().toString();
			// An empty entry is refused only when a password is stored; with an empty stored
			// password an empty entry reaches the match below and equals it.
			if(password.length() > 0 && passwordInput.length() <= 0){//判断密码是否为空
				String text = getResources().getString(R.string.bn);
				Toast.makeText(ActivityFangchenmiWarn.this, text, Toast.LENGTH_SHORT).show();
			} else {
				String defPass = getResources().getString(R.string.cj);
				
				 // Either the resource password or the stored one unlocks the screen.
				 if (passwordInput.equals(defPass)
						||passwordInput.equals(password)) {// 密码正确
					
					// A second FangchenmiStore, built with the no-argument constructor, supplies
					// the time limit.
					int timeSet=new FangchenmiStore().readTimeSet();
				    
				    Intent intent = new Intent(ActivityFangchenmiWarn.this, FangchenmiService.class);
				    intent.putExtra("fangchenmiTime", timeSet);
				    
				    // Stop, start and finish are each wrapped on their own, so an exception from
				    // one is printed and the later steps still run.
				    try{
				    	stopService(intent);
				    } catch (Exception e) {
				    	e.printStackTrace();
				   }
				    
				    try{
				        startService(intent);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				    
				    try{
				        finish();
				    } catch (Exception e){
				    	e.printStackTrace();
				    }
				} else {// 密码不正确
					passwordEdit.requestFocus();
					String text = getResources().getString(R.string.c1);
					Toast.makeText(ActivityFangchenmiWarn.this, text, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.al);
		
		confirmButton = findViewById(R.id.bo);
		passwordEdit  = findViewById(R.id.bp);

		confirmButton.setOnClickListener(new ConfirmClickListener());
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {//截断搜索、home、菜单按键事件
		// Both the down and the up event of these keys are consumed here, and returning true keeps
		// them from normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP) {

			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_SEARCH ||
					keyCode == KeyEvent.KEYCODE_HOME ||
					keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only here and in onKeyUp, since dispatchKeyEvent passes it on.
		if (keyCode == KeyEvent.KEYCODE_BACK//禁止返回、搜索、home、菜单键
			|| keyCode == KeyEvent.KEYCODE_SEARCH
			|| keyCode == KeyEvent.KEYCODE_HOME	
			|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK//禁止返回、搜索、home、菜单键
			|| keyCode == KeyEvent.KEYCODE_SEARCH
			|| keyCode == KeyEvent.KEYCODE_HOME	
			|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
