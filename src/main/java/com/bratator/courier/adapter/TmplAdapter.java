/*
 * Binds a list of TmplInfo templates into three row layouts, chosen by each item's numeric type:
 * type 1 shows content and signature, type 2 shows a voice player, and type 3 shows both. Each row
 * also shows a status label and the number of phones that PhoneService links to the template. A
 * voice click checks the clip URL, then posts message 3 to mhandler, which records the row's views
 * in shared fields and calls playVoice. Once the clip is prepared, a progress thread posts message
 * 1 each second and message 2 when flag drops. Message 2 resets the row and nulls the shared
 * views, which marks the adapter idle again.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.customview.MySeekBar;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.inter.URLCallBack;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.MyLogger;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TmplAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Backs getCount and getItem, and getItemViewType parses each item's type from it.
	 */
	List<TmplInfo> datas;
	/**
	 * Set in the constructor from the "courier.legacyUrl" system property, or the baseUrl string
	 * resource, plus a fixed path. A clip URL is this plus the template id plus ".mp3".
	 */
	private String VIOCEURL="";
	private MediaPlayer player;
	/**
	 * mpaly, mseekBar and mTv_time hold the views of the row now playing and are null when idle.
	 * Message 3 sets them and message 2 clears them. Click handlers compare mpaly with the clicked
	 * button to choose between toggling and switching rows.
	 */
	private ImageView mpaly;
	private MySeekBar mseekBar;
	private TextView mTv_time;
	/**
	 * Keeps the progress thread looping. stopPlay, the completion listener and the error listener
	 * clear it.
	 */
	private boolean flag=true;
	/**
	 * Clip duration in milliseconds from getDuration, used as the divisor in message 1.
	 */
	private int time;
	PhoneService phoneService;
	/**
	 * Indexed by view type minus one.
	 */
	int[] resId=new int[]{R.layout.tmpl_info_item,R.layout.tmpl_voice_item,R.layout.tmpl_info_voice_item};
	public TmplAdapter(Context context,List<TmplInfo> datas){
		// Queried on every bind to count the phones attached to a template.
		phoneService=new PhoneService(context);  
		this.context=context;
		this.datas=datas;
		VIOCEURL=System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl))+"/upload/voices/tmpl/mp3/";
	}
	public void convert1(final TmplInfo t,ViewHolder1 holder){
		// TmplActivity.send reads the template id from the send button's tag.
		holder.mSendLayout.setTag(t.getId());
		String content = t.getContent();
		// Only the first "@1@" is replaced by the image. Its three characters are covered by the
		// span.
		if(content.contains("@1@")){
			   ImageSpan imgSpan = new ImageSpan(context,  
			           R.drawable.bianhao);  
			   SpannableString spanString = new SpannableString(content);  
			   spanString.setSpan(imgSpan, content.indexOf("@1@"),  
			           content.indexOf("@1@") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
			   holder.tvContent.setText(spanString);
		}else{
			holder.tvContent.setText(content);
		}
	    holder.tvTitle.setText(t.getName());   
	    // A non-numeric status throws NumberFormatException here and aborts the bind.
	    int status = Integer.parseInt(t.getStatus());
	    holder.tvStatus.setText(getStatus(status));
	    // The colour is reset to yellow on each bind because rows are recycled. Only status 2
	    // switches it to green.
	    holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_yellow));
	    // A signID of zero or less keeps this fixed default name in place of getSignName.
	    String sign = "示例快递";
		if (t.getSignID() > 0) {
			sign = t.getSignName();
		}
	    holder.tvSign.setText("【"+sign+"】");
	    if(status==2)
	   	 holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_green));
	    // A nonzero count is drawn red and zero is drawn black.
	    int size = phoneService.getAllPhonesByTmplID(t.getId()).size();
	    holder.tvNum.setText(""+size);
		if(size!=0){
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_red));
		}else{
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_black));
		}
	}

  class ViewHolder1{
		LinearLayout mSendLayout;
		TextView tvTitle;
		TextView tvContent;
		TextView tvStatus;
		TextView tvNum;
		TextView tvSign;// 签名
	}
	/**
	 * Binds a type-2 row, which has no content or signature, and wires its play button.
	 */
	public void convert2(final TmplInfo t,final ViewHolder2 holder){
		holder.mSendLayout.setTag(t.getId());
		// The time label stays hidden until the clip is prepared and playing.
		holder.tvVoiceTime.setVisibility(View.GONE);
		holder.imVoicePlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For id "42" this is VIOCEURL + "42.mp3".
				final String URL = VIOCEURL+t.getId()+ ".mp3";
				// doCallBack reports whether the clip is reachable. False posts message 4, which
				// shows a toast.
				NetCheckUtils.checkURL(URL, new URLCallBack() {
					public void doCallBack(boolean b) {
						if(b){
							// Idle adapter: start this row. Same button as the playing one: stop.
							// Another row playing: stop it, then wait for the reset.
							if(TmplAdapter.this.mpaly==null){
								List<Object> list=new ArrayList<Object>();
								list.add(holder.imVoicePlay);
								list.add(holder.voiceSeekBar);	
								list.add(holder.tvVoiceTime);
								// Message 3 reads these back by index, so the order must stay
								// button, seek bar, time label, id.
								list.add(t.getId());
								mhandler.sendMessage(Message.obtain(mhandler,3,list ));
							}else if(mpaly.equals(holder.imVoicePlay)){
								// stopPlay clears flag, so the progress thread exits and posts
								// message 2 to reset the row.
								stopPlay();
							}else{
								stopPlay();
								// Polls every 200 ms until message 2 has nulled all three shared
								// views, then posts message 3. This keeps the old row's reset from
								// wiping views just assigned to the new row.
								new Thread(new Runnable() {
									@Override
									public void run() {
										while(true){
											try {
												Thread.sleep(200);
												if(TmplAdapter.this.mpaly==null&&TmplAdapter.this.mseekBar==null&&TmplAdapter.this.mTv_time==null){
													List<Object> list=new ArrayList<Object>();
													list.add(holder.imVoicePlay);
													list.add(holder.voiceSeekBar);	
													list.add(holder.tvVoiceTime);
													list.add(t.getId());
													mhandler.sendMessage(Message.obtain(mhandler,3,list ));
													return;
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}).start();															
							}
						}else{
							mhandler.sendEmptyMessage(4);
						}
					}
				});
			}
		});	
	    holder.tvTitle.setText(t.getName());   
	    int status = Integer.parseInt(t.getStatus());
	    holder.tvStatus.setText(getStatus(status));
	    holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_yellow));
	    if(status==2)
	    	holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_green));
		int size = phoneService.getAllPhonesByTmplID(t.getId()).size();
	    holder.tvNum.setText(""+size);
		if(size!=0){
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_red));
		}else{
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_black));
		}	
	}

  class ViewHolder2{
		LinearLayout mSendLayout;
		TextView tvTitle;
		TextView tvNum;
		TextView tvVoiceTime;
		TextView tvStatus;
		ImageView imVoicePlay;
		MySeekBar voiceSeekBar;
	}
	/**
	 * Binds a type-3 row, which combines type 1's content and signature with type 2's voice
	 * controls.
	 */
	public void convert3(final TmplInfo t,final ViewHolder3 holder){
		holder.mSendLayout.setTag(t.getId());
		holder.tvVoiceTime.setVisibility(View.GONE);
		holder.imVoicePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String URL = VIOCEURL+t.getId()+ ".mp3";
				NetCheckUtils.checkURL(URL, new URLCallBack() {
					public void doCallBack(boolean b) {
						if(b){
							if(TmplAdapter.this.mpaly==null){
								List<Object> list=new ArrayList<Object>();
								list.add(holder.imVoicePlay);
								list.add(holder.voiceSeekBar);	
								list.add(holder.tvVoiceTime);
								list.add(t.getId());
								mhandler.sendMessage(Message.obtain(mhandler,3,list ));
							}else if(mpaly.equals(holder.imVoicePlay)){
								stopPlay();
							}else{
								stopPlay();
								new Thread(new Runnable() {
									@Override
									public void run() {
										while(true){
											try {
												Thread.sleep(200);
												if(TmplAdapter.this.mpaly==null&&TmplAdapter.this.mseekBar==null&&TmplAdapter.this.mTv_time==null){
													List<Object> list=new ArrayList<Object>();
													list.add(holder.imVoicePlay);
													list.add(holder.voiceSeekBar);
													list.add(holder.tvVoiceTime);
													list.add(t.getId());
													mhandler.sendMessage(Message.obtain(mhandler,3,list ));
													return;
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}).start();															
							}
						}else{
							mhandler.sendEmptyMessage(4);
						}
					}
				});
			}
		});		
		String content = t.getContent();
		// For content "码@1@到", indexOf gives 1, so the span covers characters 1 to 4.
		if(content.contains("@1@")){
			   ImageSpan imgSpan = new ImageSpan(context,  
			           R.drawable.bianhao);  
			   SpannableString spanString = new SpannableString(content);  
			   spanString.setSpan(imgSpan, content.indexOf("@1@"),  
			           content.indexOf("@1@") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
			   holder.tvContent.setText(spanString);
		}else{
			holder.tvContent.setText(content);
		}
	    holder.tvTitle.setText(t.getName());   
	    int status = Integer.parseInt(t.getStatus());
	    holder.tvStatus.setText(getStatus(status));
	    holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_yellow));
	    String sign = "示例快递";
		if (t.getSignID() > 0) {
			sign = t.getSignName();
		}
	    holder.tvSign.setText("【"+sign+"】");
	    if(status==2)
	    	holder.tvStatus.setTextColor(context.getResources().getColor(R.color.tv_green));
		int size = phoneService.getAllPhonesByTmplID(t.getId()).size();
	    holder.tvNum.setText(""+size);
		if(size!=0){
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_red));
		}else{
			holder.tvNum.setTextColor(context.getResources().getColor(R.color.tv_black));
		}	
	}
	
	class ViewHolder3{
		LinearLayout mSendLayout;
		TextView tvTitle;
		TextView tvContent;
		TextView tvSign;// 签名
		TextView tvStatus;
		TextView tvNum;
		TextView tvVoiceTime;
		ImageView imVoicePlay;
		MySeekBar voiceSeekBar;
	}

	/**
	 * Expects mseekBar, mpaly and mTv_time to be set already, as message 3 does before calling.
	 * prepareAsync() prepares the stream in the background, and playback starts once it is ready.
	 */
	private void playVoice(String id) {
		// A still-playing previous player is stopped before the field is replaced.
		if(player!=null&&player.isPlaying()){
			stopPlay();
		}		
		player = new MediaPlayer();	
		// A maximum of 100 lets message 1 set progress as a percentage.
		mseekBar.setMax(100);	
		// The stop icon stays until message 2 restores the play icon.
		mpaly.setImageResource(R.drawable.stop_play);
		// A one-element array lets the anonymous listeners share a writable flag.
		final boolean[] prepared=new boolean[]{false};
		try {
			player.setDataSource(VIOCEURL+id + ".mp3");
			player.setLooping(false);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
			prepared[0]=true;
			time=player.getDuration();
			MyLogger.e("time", time+"");
			player.start();
			flag=true;
			mTv_time.setVisibility(View.VISIBLE);
			// count starts at 1000 and grows by 1000 after each one-second sleep, so each message
			// 1 carries elapsed milliseconds. When flag drops, the loop ends and message 2 is
			// posted once.
			new Thread(new Runnable() {
				int count=1000;
				@Override
				public void run() {
					while(flag){
						try {
							mhandler.sendMessage(Message.obtain(mhandler,1,count ));
							Thread.sleep(1000);
							count+=1000;							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mhandler.sendEmptyMessage(2);
				}
			}).start();	
				}
			});
			// Clearing flag lets the progress thread post message 2 on its next pass, and the
			// player is then released.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					flag=false;
					player.release();
					player=null;
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					flag=false;
					// Before preparation completes no progress thread runs to send message 2.
					if(!prepared[0])
						mhandler.sendEmptyMessage(2);
					CommonUtil.showToast(context, "出现异常，无法播放！");
					// Returning false makes MediaPlayer also call the OnCompletionListener.
					return false;
				}
			});	
			player.prepareAsync();
		} catch (IOException e) {
			// On failure the trace is printed, the player is released and message 2 resets the row.
			e.printStackTrace();
			player.release();
			player=null;
			mhandler.sendEmptyMessage(2);
		}
	}
	
	private Handler mhandler=new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:		
				// For time 30000 and obj 15000, f is 0.5 and i is 50. count moves in whole seconds
				// and can pass the duration, e.g. 31000 of 30500, hence the clamp. A time of 0
				// gives Infinity, which casts to Integer.MAX_VALUE and is clamped to 100.
				float f=(float)(((int)msg.obj)/((float)time));
				int i=(int)(f*100);
				if(i>100)
					i=100;
				// TimeUtils.long2String formats the elapsed milliseconds for the label.
				mTv_time.setText(TimeUtils.long2String((int)msg.obj));
				mseekBar.setProgress(i);
				break;
			case 2:
				// Nulling the three views marks the adapter idle for the next click and for the
				// polling threads.
				mpaly.setImageResource(R.drawable.play);
				mTv_time.setText("00:00");	
				mTv_time.setVisibility(View.GONE);
				mseekBar.setProgress(0);
				mpaly=null;
				mTv_time=null;
				mseekBar=null;
				break;
			case 3:
				@SuppressWarnings("unchecked")
				List<Object> list=(List<Object>)msg.obj;
				mpaly=(ImageView)list.get(0);
				mseekBar=(MySeekBar) list.get(1);
				mTv_time=(TextView)list.get(2);
				String id=(String)list.get(3);
				playVoice(id);
				break;
			case 4:
				// Posted when the URL check fails.
				CommonUtil.showToast(context, "录音为空，无法播放！");
				break;
			}
		}
		
	};
		
	/**
	 * Does nothing when there is no player or it is not playing, for example while it is still
	 * preparing.
	 */
	private void stopPlay(){
		if(player!=null&&player.isPlaying()){
			player.stop();
			player.release();
			player=null;
			flag=false;
		}
	}
	
	/**
	 * Maps 1 to 3 to labels. Any other value gets the same label as 1.
	 */
	private String getStatus(int s){
		switch (s) {
		case 1:
			return "(待审)";
		case 2:
			return "(可用)";
		case 3:
			return "(禁用)";
		default:
			return "(待审)";
		}
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}
	@Override
	public int getViewTypeCount() {
		// Types run from 1 to 3, and ListView needs each type below this count, so 4 leaves room
		// for them.
		return 4;
	}
	@Override
	public int getItemViewType(int position) {
		TmplInfo info = datas.get(position);
		// A non-numeric type throws here. A number outside 1 to 3 reaches getView's default
		// branch, which returns convertView unchanged.
		return Integer.parseInt(info.getType());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder1 mHolder1;
		ViewHolder2 mHolder2;
		ViewHolder3 mHolder3;
		// ListView only hands back a recycled view of the same type, so casting its tag to the
		// matching holder holds.
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case 1:
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						resId[0], parent, false);
				mHolder1 = new ViewHolder1();
				// 获取到控件
			    mHolder1.tvTitle = (TextView) convertView.findViewById(R.id.tv_tmplitem_name);
			    mHolder1.tvContent = (TextView) convertView.findViewById(R.id.tv_tmplitem_content);
			    mHolder1.tvNum = (TextView) convertView.findViewById(R.id.tv_tmplitem_curnum);
			    mHolder1.tvStatus = (TextView) convertView.findViewById(R.id.tv_tmplitem_status);
			    mHolder1.tvSign = (TextView) convertView.findViewById(R.id.tv_tmplitem_sign);// 签名
			    mHolder1.mSendLayout = (LinearLayout) convertView.findViewById(R.id.ll_tmplitem_send);
				// 用于节省效率
				convertView.setTag(mHolder1);
			} else {
				mHolder1 = (ViewHolder1) convertView.getTag();
			}
			TmplInfo t=(TmplInfo)getItem(position);
			convert1(t,mHolder1);
			break;
		case 2:
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						resId[1], parent, false);
				mHolder2=new ViewHolder2();
				mHolder2.tvTitle = (TextView) convertView.findViewById(R.id.tv_tmplitem_name);
				mHolder2.tvNum = (TextView) convertView.findViewById(R.id.tv_tmplitem_curnum);
				mHolder2.tvStatus = (TextView) convertView.findViewById(R.id.tv_tmplitem_status);
				mHolder2.tvVoiceTime = (TextView) convertView.findViewById(R.id.tv_tmplitem_voice_time);
				mHolder2.imVoicePlay = (ImageView) convertView.findViewById(R.id.tv_tmplitem_voice_play);
				mHolder2.voiceSeekBar = (MySeekBar) convertView.findViewById(R.id.tv_tmplitem_seekbar);
				mHolder2.mSendLayout = (LinearLayout) convertView.findViewById(R.id.ll_tmplitem_send);
				convertView.setTag(mHolder2);
			} else {
				mHolder2 = (ViewHolder2) convertView.getTag();
			}
			TmplInfo t2=(TmplInfo)getItem(position);
			convert2(t2,mHolder2);
			break;
		case 3:
			// view3 is inflated on every call but is used only when there is no recycled view.
			View view3 = LayoutInflater.from(context).inflate(
					resId[2], parent, false);
			if (convertView == null) {
				mHolder3=new ViewHolder3();
				mHolder3.tvTitle = (TextView) view3.findViewById(R.id.tv_tmplitem_name);
			    mHolder3.tvContent = (TextView) view3.findViewById(R.id.tv_tmplitem_content);
			    mHolder3.tvSign = (TextView) view3.findViewById(R.id.tv_tmplitem_sign);// 签名
				mHolder3.tvNum = (TextView) view3.findViewById(R.id.tv_tmplitem_curnum);
				mHolder3.tvStatus = (TextView) view3.findViewById(R.id.tv_tmplitem_status);
				mHolder3.tvVoiceTime = (TextView) view3.findViewById(R.id.tv_tmplitem_voice_time);
				mHolder3.imVoicePlay = (ImageView) view3.findViewById(R.id.tv_tmplitem_voice_play);
				mHolder3.voiceSeekBar = (MySeekBar) view3.findViewById(R.id.tv_tmplitem_seekbar);
				mHolder3.mSendLayout = (LinearLayout) view3.findViewById(R.id.ll_tmplitem_send);
				view3.setTag(mHolder3);
				convertView = view3;
			} else {
				mHolder3 = (ViewHolder3) convertView.getTag();
			}
			TmplInfo t3=(TmplInfo)getItem(position);
			convert3(t3,mHolder3);
			break;
		default:
			break;
		}
		// For types 1 to 3 this is the bound row, whether freshly inflated or recycled.
		return convertView;
	}
	
}
