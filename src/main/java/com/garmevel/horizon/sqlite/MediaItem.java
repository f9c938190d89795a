/*
 * Row object for the MediaItem table, with boxed fields that may be null and plain accessors.
 * SqliteUtils fills it with the file path, its modified time and a video flag, and for videos also
 * a thumbnail path, duration and aspect ratio. For non-video items those three stay null.
 */
package com.garmevel.horizon.sqlite;

public class MediaItem
{
    /**
     * Left null before insert so the database assigns the key.
     */
    private Long id;
    private String MediaStoragePath;
    /**
     * Length in milliseconds, or null when unreadable or not a video.
     */
    private Long MediaDuration;
    /**
     * Path of the PNG thumbnail file, not image data.
     */
    private String MediaThumb;
    private Boolean MediaIsVideo;
    /**
     * Width divided by height of the thumbnail frame, e.g. 320x240 gives 1.333.
     */
    private Double MediaAspectRatio;
    /**
     * File's last-modified time in epoch milliseconds; 0 if the file did not exist when stored.
     */
    private Long MediaTimestamp;

    public MediaItem()
    {
    }

    public MediaItem( Long id )
    {
        this.id = id;
    }

    public MediaItem( Long id, String MediaStoragePath, Long MediaDuration, String MediaThumb, Boolean MediaIsVideo, Double MediaAspectRatio, Long MediaTimestamp )
    {
        this.id = id;
        this.MediaStoragePath = MediaStoragePath;
        this.MediaDuration = MediaDuration;
        this.MediaThumb = MediaThumb;
        this.MediaIsVideo = MediaIsVideo;
        this.MediaAspectRatio = MediaAspectRatio;
        this.MediaTimestamp = MediaTimestamp;
    }

    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    public String getMediaStoragePath()
    {
        return MediaStoragePath;
    }

    public void setMediaStoragePath( String MediaStoragePath )
    {
        this.MediaStoragePath = MediaStoragePath;
    }

    public Long getMediaDuration()
    {
        return MediaDuration;
    }

    public void setMediaDuration( Long MediaDuration )
    {
        this.MediaDuration = MediaDuration;
    }

    public String getMediaThumb()
    {
        return MediaThumb;
    }

    public void setMediaThumb( String MediaThumb )
    {
        this.MediaThumb = MediaThumb;
    }

    public Boolean getMediaIsVideo()
    {
        return MediaIsVideo;
    }

    public void setMediaIsVideo( Boolean MediaIsVideo )
    {
        this.MediaIsVideo = MediaIsVideo;
    }

    public Double getMediaAspectRatio()
    {
        return MediaAspectRatio;
    }

    public void setMediaAspectRatio( Double MediaAspectRatio )
    {
        this.MediaAspectRatio = MediaAspectRatio;
    }

    public Long getMediaTimestamp()
    {
        return MediaTimestamp;
    }

    public void setMediaTimestamp( Long MediaTimestamp )
    {
        this.MediaTimestamp = MediaTimestamp;
    }

}
