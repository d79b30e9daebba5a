/*
 * Base Android activity. On creation it records whether the network is reachable and registers
 * itself with the MyApplication singleton. It also gives subclasses shared helpers: copying to the
 * clipboard, going to the home screen, exiting the app, showing spinner progress dialogs, and
 * blocking HTTP GETs that parse the response body as JSON. Every show method writes the single
 * progressDialog field, which closeProgress and showProgressDialog read, so only the most recently
 * created dialog can be updated or closed. The JSON fetch methods open a connection, read the
 * whole body, and release the connection and reader in a finally block.
 */
package com.valtavel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;

import com.valtavel.net.NetUtil;
import com.valtavel.tools.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	/**
	 * Set in onCreate from NetUtil.checkNet, and public so subclasses can skip network work when
	 * it is false.
	 */
	public boolean isNet = false;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no connection, isNet stays false and the user is shown a notice through
		// Global.MakeText.
		if (!NetUtil.checkNet(this)){
			isNet =false;
			super.onCreate(null);
			Global.MakeText(this, "网络连接失败，请确认网络链接!");	
		}else{
			isNet = true;
		}
		// Runs in both branches, so every instance is registered with the application singleton
		// whose exit() the exit method calls.
		MyApplication.getInstance().addActivity(this);
	}
	
	protected void onResume() {
		super.onResume();
	}
	public void clipBoard(String texts){
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// trim() drops leading and trailing whitespace before copying, and a null argument throws
		// NullPointerException.
		cmb.setText(texts.trim().toString());
	}
	public void backDesktop(){
		 Intent intent=new Intent(Intent.ACTION_MAIN);
         intent.addCategory(Intent.CATEGORY_HOME); 
         // Starts a main intent in the HOME category, which brings up the home screen while this
         // activity stays in place.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
	}
	public void exit(){
		MyApplication.getInstance().exit();
	}
	
	/**
	 * Each show method builds a new dialog and overwrites progressDialog, so an earlier dialog
	 * still on screen can no longer be reached by closeProgress.
	 */
	public void showGpsProgress(boolean canCel){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("网络连接");
		progressDialog.setMessage("系统定位中，请稍后...");    
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(false); 
		progressDialog.setCancelable(canCel);
		progressDialog.show();
	}
	
	public void showProgress(boolean canCel){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("网络连接");
		progressDialog.setMessage("数据加载中，请稍后...");    
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(false); 
		progressDialog.setCancelable(canCel);
		progressDialog.show();
	}
	
	public void showPostProgress(boolean canCel){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("网络连接");
		progressDialog.setMessage("数据提交中,请稍后...");    
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(false); 
		progressDialog.setCancelable(canCel);
		progressDialog.show();
	}
	
	public void showShareProgress(boolean canCel){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("网络连接");
		progressDialog.setMessage("数据分享中,请稍后...");    
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(false); 
		progressDialog.setCancelable(canCel);
		// Dismissing the share dialog, whether through closeProgress or by cancelling it when
		// canCel is true, also finishes this activity.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		progressDialog.show();
	}
	/**
	 * Reuses the current dialog when one is showing and changes only its title, message and
	 * cancelability; otherwise it creates and shows a new dialog without an icon.
	 */
	public void showProgressDialog(String title,String message,boolean canCel){
		if (progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);    
			progressDialog.setCancelable(canCel);
		}else{
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);    
			progressDialog.setIndeterminate(false); 
			progressDialog.setCancelable(canCel);
			progressDialog.show();
		}
	}
	
	public void closeProgress(){
		// The null check covers a call made before any show method has run.
		if (progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Blocks the calling thread until the whole body is read, and returns null on a malformed URL,
	 * on any I/O error, or when the body is not a JSON array.
	 */
	public JSONArray getMapdata(String pathUrl){
		JSONArray jsonArr = null;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		try {
			URL url = null;
			String result = "";// 最终返回结果
			try {
				url = new URL(pathUrl);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			try {
				connection = (HttpURLConnection) url.openConnection();

				in = new InputStreamReader(connection.getInputStream());

				BufferedReader bufferedReader = new BufferedReader(in);
				StringBuffer strBuffer = new StringBuffer();
				String line = null;
				// readLine drops the line breaks, so the lines are joined directly; JSON needs no
				// line breaks between tokens.
				while ((line = bufferedReader.readLine()) != null) {
					strBuffer.append(line);
				}
				result = strBuffer.toString();
				return new JSONArray(result);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Static counterpart of getMapdata for a JSON object body; on any failure it returns an empty
	 * JSONObject instead of null, so callers cannot tell a failure from an empty response.
	 */
	public static JSONObject getMapdata2(String pathUrl) { 
        JSONObject jsonObj=new JSONObject(); 
        HttpURLConnection connection = null; 
        InputStreamReader in = null; 
        try { 
               URL url = null; 
               String result = "";// 最终返回结果 
               try { 
                      url = new URL(pathUrl); 

               } catch (Exception e) { 
                      e.printStackTrace(); 
                      return jsonObj; 
               } 

               try { 
                      connection = (HttpURLConnection) url.openConnection(); 

                      in = new InputStreamReader(connection.getInputStream()); 

                      BufferedReader bufferedReader = new BufferedReader(in); 
                      StringBuffer strBuffer = new StringBuffer(); 
                      String line = null; 
                      while ((line = bufferedReader.readLine()) != null) { 
                             strBuffer.append(line); 
                      } 
                      result = strBuffer.toString(); 
                      return new JSONObject(result);
               } catch (Exception e) { 
                      e.printStackTrace(); 
                      return jsonObj; 
               } 
        }finally{ 
               if (connection != null) { 
                      connection.disconnect(); 
               } 
               if (in != null) { 
                      try { 
                             in.close(); 
                      } catch (IOException e) { 
                             e.printStackTrace(); 
                      } 
               } 


        } 

 }

}
