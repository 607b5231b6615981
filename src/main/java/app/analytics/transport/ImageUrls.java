/*
 * Builds image URLs from a static base by appending an id, a size folder and the webp extension; a
 * zero id or an empty path gives an empty string instead of a URL.
 */
package app.analytics.transport;

import app.analytics.NowMusicApi;

public class ImageUrls extends ApiEndpoints {

    /**
     * Read once when the class loads: the nowmusic.imageBaseUrl system property wins, else
     * NowMusicApi.baseUrl as it is at that moment plus /images/.
     */
    public static String imageBaseUrl = System.getProperty("nowmusic.imageBaseUrl", NowMusicApi.baseUrl + "/images/");

    public static String getImageUrl150(long trackId){
        if(trackId != 0) {
            // For trackId 42 this gives imageBaseUrl + "42/150.webp"; the other sized getters
            // differ only in the size folder.
            return imageBaseUrl + trackId + "/150." + getImageExtension();
        }else{
            return "";
        }
    }

    public static String getImageUrl600(long trackId, String fileName){

        if(trackId !=0){
            return imageBaseUrl + trackId + "/600." + getImageExtension();
        }else{
            return "";
        }
    }

    public static String getPosterUrl600(long trackId, String fileName){

        if(trackId != 0) {
            return imageBaseUrl + trackId + "/600." + getImageExtension();
        }else{
            return "";
        }
    }

    public static String getImageUrl1000(long trackId, String fileName){

        if(trackId !=0){
            return imageBaseUrl + trackId + "/1000." + getImageExtension();
        }else{
            return "";
        }
    }


    public static String getImageUrl400(long trackId, String fileName){
        if(trackId != 0) {
            return imageBaseUrl + trackId + "/400." + getImageExtension();
        }else{
            return "";
        }
    }

    private static String getImageExtension(){
        return "webp";
    }

    /**
     * Retrieves smaller resolution image
     */
    public static String getImageUrl200(long trackId, String fileName){
        if(trackId != 0) {
            return imageBaseUrl + trackId + "/200." + getImageExtension();
        }else{
            return "";
        }
    }

    public static String getImageUrl300(long trackId, String fileName){
        if(trackId != 0) {
            return imageBaseUrl + trackId + "/300." + getImageExtension();
        }else{
            return "";
        }
    }

    public static String getImageUrl(long imageId, String extension){
        // No zero check and no size folder here: id 7 with extension png gives imageBaseUrl +
        // "7.png".
        return imageBaseUrl + imageId + "." + extension;
    }

    public static String getIconUrl(long imageId, String fileName){
        // Icons use the 150 size and artwork, below, the 1000 size.
        return getImageUrl150(imageId);
    }

    public static String getArtworkUrl(long imageId, String fileName){
        return getImageUrl1000(imageId, fileName);
    }

    public static String getImageUrl200(String path, String fileName){
        // Takes a path in place of an id; null or empty gives an empty string.
        if(path != null && !path.isEmpty()) {
            return imageBaseUrl + path + "/200." + getImageExtension();
        }else{
            return "";
        }
    }
}
