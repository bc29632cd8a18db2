package com.quarinia.reign.view.fonts;

import android.content.Context;
import android.graphics.Typeface;

import io.explod.android.app.fonts.Fonts;

import java.util.HashMap;
import java.util.Map;

/**
 * Jaybird specific convenience methods to fonts from Explod Utils
 * <p>
 * The convenience methods below load each font just once and cache it.
 */
public class JaybirdFonts
   {
   /** Cache of loaded fonts by file name */
   public static final Map<String, Typeface> fonts = new HashMap<>(5);

   /* Universe LT */
   /**
    * Universe LT Normal (Regular TTF file)
    * <p>
    * If you hit a problem were it uses Universe Light and not my normal font, edit attr to use this explicit file and not a named font
    */
   public static final String UNIVERSLT_REGULAR = "lte50138.ttf";
   /**
    * Universe LT Condensed Light
    * 
    * @see #UNIVERSLT_REGULAR
    */
   public static final String UNIVERSLT_CONDENSEDLIGHT = "lte50144.ttf";
   /**
    * Universe LT Ultra Condensed
    * 
    * @see #UNIVERSLT_REGULAR
    */
   public static final String UNIVERSLT_ULTRACONDENSED = "lte50879.ttf";
   /** Universe LT Light Ultra Condensed */
   public static final String UNIVERSLT_LIGHTULTRACONDENSED = "lte50877.ttf";
   /** Universe LT Condensed Oblique */
   public static final String UNIVERSLT_CONDENSEDOBLIQUE = "lte50147.ttf";

   /**
    * Default is universe LT
    * 
    * @see #UNIVERSLT_REGULAR
    */
   public static final String FONT_NORMAL = UNIVERSLT_REGULAR;
   /** @see #UNIVERSLT_LIGHTULTRACONDENSED */
   public static final String FONT_THIN = UNIVERSLT_LIGHTULTRACONDENSED;
   /** @see #UNIVERSLT_ULTRACONDENSED */
   public static final String FONT_BOLD = UNIVERSLT_ULTRACONDENSED;


   /**
    * Load a font from the assets folder and cache it
    * 
    * @param context
    * @param name
    *           name of the font, e.g. {@link #FONT_NORMAL}
    * @return the font. If failure occurs can be null
    */
   public static final Typeface getFont(final Context context, final String name)
      {
      // A null result is stored too, but get() then returns null again, so a failed load is
      // retried on the next call.
      Typeface font = fonts.get(name);

      if (null == font)
         {
         // Font files live in the assets "fonts/" subfolder. The name is just the file name.
         font = Fonts.loadFontFromAssets(context, "fonts/" + name);
         fonts.put(name, font);
         }

      return font;
      }


   /**
    * Get globally cached Typeface for it with {@link #FONT_NORMAL}
    * 
    * @param context
    *           - Application context
    * @return Typeface or null if not found
    */
   public final static Typeface getFontNormal(Context context)
      {
      // All callers share the same cached Typeface instance per file name.
      return getFont(context, FONT_NORMAL);
      }

   /**
    * @param context
    * @return the Universe LT Condensed Light font
    */
   public final static Typeface getFontNormalThin(Context context)
      {
      // Uses the condensed light file, which is different from FONT_THIN.
      return getFont(context, UNIVERSLT_CONDENSEDLIGHT);
      }

   /**
    * Get globally cached Typeface for it with {@link #FONT_THIN}
    * 
    * @param context
    *           - Application context
    * @return Typeface or null if not found
    */
   public final static Typeface getFontThin(Context context)
      {
      return getFont(context, FONT_THIN);
      }

   /**
    * Get globally cached Typeface for it with {@link #FONT_BOLD}
    * 
    * @param context
    *           - Application context
    * @return Typeface or null if not found
    */
   public final static Typeface getFontBold(Context context)
      {
      return getFont(context, FONT_BOLD);
      }
   }
