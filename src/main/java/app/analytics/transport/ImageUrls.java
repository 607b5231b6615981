package app.analytics.transport;

public class ImageUrls extends ApiEndpoints {

    public static String imageBaseUrl = "https://images.streaming.example/";

    public static String getImageUrl150(long trackId){
        // A track id of 0 yields an empty string rather than a URL. The fileName parameters in
        // these methods are unused.
        if(trackId != 0) {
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
}
