package com.quarinia.reign.view.anim;

/**
 * Animatable
 * <p>
 * Used to distinguish views that can be animated.
 */
public interface IAnimatableView
   {
   /** Enter animation id */
   final int ANIMATION_ENTER = 0x00BEEFED;
   /** Open animation id */
   final int ANIMATION_OPEN = 0x00BEEFEE;
   /** Close animation id */
   final int ANIMATION_CLOSE = 0x00BEEFEF;

   /**
    * Start the desired animation
    * 
    * @param id
    *           the animation
    * @see #ANIMATION_ENTER
    * @see #ANIMATION_OPEN
    * @see #ANIMATION_CLOSE
    */
   public void startAnimation(int id);
   }
