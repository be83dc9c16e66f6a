/*
 * Wraps a single decoder obtained from AbstractDecoder.create and forwards every control and query
 * call to it. The wrapped decoder sits in a static field, so all SwipeDecoder instances share it.
 * Constructing a new instance releases the previous decoder, and calling release on any instance
 * clears it for all of them. While no decoder is held, the commands do nothing and the queries
 * return false or STATE_IDLE.
 */
package com.elvodex.reader;

import android.content.Context;

import com.newland.decoder.AbstractDecoder;

final public class SwipeDecoder extends AbstractDecoder{

	/**
	 * Static, so each constructor call replaces it rather than adding a second one; null means it
	 * was released or never created.
	 */
	private static AbstractDecoder decoder = null;
	
	public SwipeDecoder(Context context, DecodeListener decoderListener) {
		super();
		// Any decoder created by an earlier instance is released here before being replaced.
		if (decoder != null) {
			decoder.release();
		}
		// The listener goes straight to the created decoder; this wrapper neither stores it nor
		// calls it.
		decoder = AbstractDecoder.create(context,decoderListener);
	}
	
	
	@Override
	public void release() {
		if (decoder != null) {
			decoder.release();
		}
		// Once the field is cleared, every later call falls back to its no-decoder result until
		// another SwipeDecoder is constructed.
		decoder = null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if(decoder != null){
			decoder.setEnabled(enabled);
		}
	}

	@Override
	public boolean isRunning() {
		if(decoder != null)
			return decoder.isRunning();
		return false;
	}

	@Override
	public DecoderState getState() {
		// After release there is no decoder, so the state is reported as idle.
		if (decoder == null)
			return DecoderState.STATE_IDLE;
		return decoder.getState();
	}

	@Override
	public void start() {
		if(decoder != null){
			decoder.start();
		}
	}

	@Override
	public void stop() {
		if(decoder != null){
			decoder.stop();
		}
	}

	@Override
	public boolean isReady() {
		if(decoder != null)
			return decoder.isReady();
		return false;
	}

	@Override
	public void setParameter(int value) {
		if(decoder != null){
			decoder.setParameter(value);
		}
	}

	@Override
	public boolean send(byte[] data) {
		if(decoder != null)
			return decoder.send(data);
		return false;
	}


	 /**
	  * getDecode runs from 1 to 4 in declaration order and differs from ordinal(), which starts at
	  * 0; for example DECODE_CRC_ERROR.getDecode() is 2 while its ordinal is 1.
	  */
	 public enum DecodeError{
			DECODE_SWIPE_FAIL(1),//刷卡失败
			DECODE_CRC_ERROR(2),//校验错误
			DECODE_COMM_ERROR(3),//通讯错误
			DECODE_UNKNOWN_ERROR(4);//其他未知错误
	    	private int decode;
			private DecodeError(int decode){
				this.decode = decode;
			}
			public int getDecode(){
				return decode;
			}
		}
	    
	 /**
	  * Uses the same numbering as DecodeError: getState() gives 1 for STATE_IDLE up to 4 for
	  * STATE_DECODING.
	  */
	 public enum DecoderState{
			STATE_IDLE(1),
			STATE_WAITING_FOR_DEVICE(2),
			STATE_RECORDING(3),
			STATE_DECODING(4);
			private int state;
			private DecoderState(int state){
				this.state = state;
			}
			public int getState(){
				return state;
			}
		}
	
	  /**
	   * These callbacks reach the decoder through the constructor. An error can arrive either as a
	   * DecodeError through onError or as a raw code and text through onFailure.
	   */
	  public static abstract interface DecodeListener{
			/**
			 * 开始解码
			 */
	    	void onDecoding();
	    	/**
			 *解码错误
			 */
	    	void onError(DecodeError error);
	    	/**
			 *解码结束
			 */
	    	void onFinish();
	    	/**
			 * 解码成功
			 */
	    	void onData(byte[] data,int width);
	    	
	    	
	    	 public abstract void onStateChanged(int state);
	    	 
	    	 public abstract void onCancel();
			 
	    	 public abstract void onReady();
	    	 
	    	 public abstract void onRecording();
	    	 
	    	 public abstract void onWaiting();

			 public abstract void onFailure(int code,String result);
			
	  	}

}
