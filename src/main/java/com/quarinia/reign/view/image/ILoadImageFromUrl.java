package com.quarinia.reign.view.image;

/**
 * Can attempt to load an image from a URL
 */
public interface ILoadImageFromUrl
   {
   /**
    * Load the picture from the given url
    * 
    * @param url
    * @param width
    *           width of area we are filling
    * @param height
    *           height of area we are filling
    */
   public void loadImageFromUrl(String url, int width, int height);

   /**
    * Set the image to use when an error occurs trying to load the url
    * 
    * @param drawableId
    */
   public void setErrorImage(int drawableId);
   }
