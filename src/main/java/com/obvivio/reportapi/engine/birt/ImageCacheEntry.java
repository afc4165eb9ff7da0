/*
 * Holds descriptive data for one cached image, mostly filled in through setters after
 * construction; the type code is fixed at creation, and the byte fields read -1 until set.
 */
package com.obvivio.reportapi.engine.birt;

import org.eclipse.birt.report.engine.api.ImageSize;

public class ImageCacheEntry{

  private  String imageMap = null;
  private  String mimeType = null;
  private  byte imageType = -1; 
  private  String imagePath = null;
  private  byte bucketNum = -1;
  private ImageSize imageSize = null;
  private String imageSeqNo = null;
  
  /**
   * Only type 1 entries get a sequence string from the current milliseconds, so two created in the
   * same millisecond share it; other types keep null.
   */
  public ImageCacheEntry(byte imageType){  
    this.imageType =  imageType;
    if (imageType == 1){
      imageSeqNo = Long.toString(System.currentTimeMillis());
    }
  }
  public String getImageSeqNo(){
    return imageSeqNo;
  }
  public byte getBucketNum(){
    return bucketNum;
  }    
  public void setBucketNum(byte bucketNum){
    this.bucketNum = bucketNum;
  }
  public byte getImageType(){
    return imageType;
  }
  public String getImagePath(){
    return imagePath;
  }
  public void setImagePath(String imagePath){
    this.imagePath = imagePath;
  }
  public String getImageMap(){
    return imageMap;
  }
  public void setImageMap(String imageMap){
    this.imageMap = imageMap;
  }
  public String getMimeType(){
    return mimeType;
  }
  public void setMimeType(String mimeType){
    this.mimeType = mimeType;
  }
  public void setimageSize(ImageSize imageSize){
    this.imageSize = imageSize;
  }
  public ImageSize getImageSize(){
    return imageSize;
  }

}
