/*
 * Supplies cached in/out animation pairs for page slides in four directions. getPairAnimation
 * fills a static map from the animation resources on its first call, using the context passed
 * then, and returns the pair for a slide type. getOptSlideType maps a direction name to its
 * opposite.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;
import java.util.Map;

public class AnimationManager {
	/**
	 * Shared by all callers and filled once by init; an empty map is the only sign
	 * getPairAnimation uses to tell that loading has not happened yet.
	 */
	private static Map<AnimationType, PairAnimation> PAIR_ANIMATIONS = new HashMap<AnimationType, PairAnimation>();
	
	private static void init(Context context){
		Animation push_left_in = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		Animation push_left_out = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		Animation push_right_in = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		Animation push_right_out = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
		Animation push_up_in = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		Animation push_up_out = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
		Animation push_down_in = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
		Animation push_down_out = AnimationUtils.loadAnimation(context, R.anim.push_down_out);
		
		PAIR_ANIMATIONS.put(AnimationType.left, new PairAnimation(push_left_in, push_left_out));
		PAIR_ANIMATIONS.put(AnimationType.right, new PairAnimation(push_right_in, push_right_out));
		PAIR_ANIMATIONS.put(AnimationType.up, new PairAnimation(push_up_in, push_up_out));
		PAIR_ANIMATIONS.put(AnimationType.down, new PairAnimation(push_down_in, push_down_out));
		// none reuses the left pair, so an unknown direction still slides like left.
		PAIR_ANIMATIONS.put(AnimationType.none, new PairAnimation(push_left_in, push_left_out));
	}
	
	/**
	 * The comparison ignores case, so "UP" gives "down". Any other input, including an empty
	 * string, returns "", and a null argument throws NullPointerException.
	 */
	public static String getOptSlideType(String slideType){
		String result="";
		if(slideType.equalsIgnoreCase("left")){
			result = "right";
		}else if(slideType.equalsIgnoreCase("right")){
			result = "left";
		}else if(slideType.equalsIgnoreCase("up")){
			result = "down";
		}else if(slideType.equalsIgnoreCase("down")){
			result = "up";
		}
		return result;
	}
	public static PairAnimation getPairAnimation(Context context, AnimationType slideType, boolean isBack){
		if(PAIR_ANIMATIONS.isEmpty()){
			init(context);
		}
		//如果不是返回状态，返回正常的动画
		if(!isBack)
			return PAIR_ANIMATIONS.get(slideType);
		else{
			//是返回状态，按相同的滑动类型取出动画，未知类型用none
			AnimationType type = AnimationType.none;
			// Back mode picks the same pair as forward mode for the four directions; anything
			// else, including null, falls back to none. The forward branch looks up the raw key
			// and yields null for a key not in the map.
			if(slideType == AnimationType.left)
				type = AnimationType.left;
			else if(slideType == AnimationType.right)
				type = AnimationType.right;
			else if(slideType == AnimationType.up)
				type = AnimationType.up;
			else if(slideType == AnimationType.down)
				type = AnimationType.down;
			return PAIR_ANIMATIONS.get(type);
		}
		
	}
}
