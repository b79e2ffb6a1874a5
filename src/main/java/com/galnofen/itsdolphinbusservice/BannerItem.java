/*
 * A plain holder with public string fields only, filled by whatever reads the reply; it does no
 * parsing or checking.
 */
package com.galnofen.itsdolphinbusservice;

/**
 * One row of the FetchImageSplashScreenURL reply, as GalleryActivity reads it. For Type "3" the
 * Message holds the image URL.
 */
public class BannerItem {
	public String id;
	public String type;
	public String message;
	public String startDate;
	public String endDate;
	public String duration;
}
