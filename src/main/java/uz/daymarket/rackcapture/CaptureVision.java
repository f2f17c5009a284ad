/*
 * Produces two OpenCV checks on rack photos. The first is a per-photo quality report built from
 * brightness counts and 3x3-grid Laplacian sharpness. The second is a four-photo overlap check
 * that matches SIFT features between neighbouring shots arranged in a ring. Shared helpers convert
 * to grayscale, downscale, take interpolated percentiles and measure hull coverage. checkSet
 * builds a Features for each path, runs pair on neighbours and closes every Features in a finally
 * block, while lines separately finds a frame edge and crossing horizontals. Native OpenCV must be
 * loaded through init before Mat work; gray, lines and checkSet call it themselves.
 */
package uz.daymarket.rackcapture;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.SIFT;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

final class CaptureVision {
    static final String QUALITY_VERSION = "sharpness-only-v1";
    static final String VERSION = "structure-mobile-v1";

    /**
     * Guarded by the synchronized init and set only after loading succeeds, so a failed load
     * throws and a later call tries again.
     */
    private static boolean loaded;

    static synchronized void init(){
        if(!loaded){
            if(!OpenCVLoader.initLocal()) throw new IllegalStateException("Проверка фото недоступна");
            // Caps OpenCV's worker pool at two threads for all later calls.
            Core.setNumThreads(2);
            loaded=true;
        }
    }

    /**
     * Returns a new single-channel Mat that the caller must release; bitmapToMat yields RGBA,
     * hence the RGBA conversion, and that intermediate is freed here.
     */
    static Mat gray(Bitmap bitmap){
        init();
        Mat rgb=new Mat();
        Mat gray=new Mat();
        Utils.bitmapToMat(bitmap,rgb);
        Imgproc.cvtColor(rgb,gray,Imgproc.COLOR_RGBA2GRAY);
        rgb.release();
        return gray;
    }

    /**
     * Keeps aspect ratio and never upscales: 3000 columns by 4000 rows with maxHeight 512 gives
     * 512 rows and round(3000*512/4000)=384 columns. A new Mat is returned even without scaling,
     * so the caller releases it.
     */
    static Mat sized(Mat source, int maxHeight){
        Mat out=new Mat();
        int height=Math.min(maxHeight,source.rows());
        int width=(int)Math.round(source.cols()*(double)height/source.rows());
        Imgproc.resize(source,out,new Size(width,height),0,0,Imgproc.INTER_AREA);
        return out;
    }

    /**
     * value is a fraction from 0 to 1, interpolated between sorted neighbours: for {1,3,5,7} and
     * .75, position 2.25 gives 5+(7-5)*.25=5.5. Sorting a clone leaves the caller's array
     * untouched.
     */
    static double percentile(double[] values, double value){
        double[] sorted=values.clone(); Arrays.sort(sorted);
        double position=value*(sorted.length-1); int index=(int)position;
        return sorted[index]+(sorted[Math.min(index+1,sorted.length-1)]-sorted[index])*(position-index);
    }

    // Laplacian variance of each cell in a 3x3 grid.
    static double[] sharpness(Mat source, int maxHeight){
        Mat gray=sized(source,maxHeight); double[] values=new double[9];
        for(int row=0;row<3;row++) for(int col=0;col<3;col++){
            // Integer division makes the nine cells cover every row and column with no gap or
            // overlap, e.g. 512 rows split at 170 and 341; the submat shares gray's data, so
            // releasing it frees only the header.
            Mat tile=gray.submat((gray.rows()*row)/3,(gray.rows()*(row+1))/3,(gray.cols()*col)/3,(gray.cols()*(col+1))/3);
            Mat laplacian=new Mat(); MatOfDouble mean=new MatOfDouble(); MatOfDouble stddev=new MatOfDouble();
            Imgproc.Laplacian(tile,laplacian,CvType.CV_64F);
            Core.meanStdDev(laplacian,mean,stddev);
            // Variance is the squared deviation, stored row-major so index 4 is the centre cell.
            values[row*3+col]=Math.pow(stddev.toArray()[0],2);
            tile.release();laplacian.release();mean.release();stddev.release();
        }
        gray.release(); return values;
    }

    static JSONObject photoMetrics(Bitmap bitmap) throws Exception {
        // The 512-row copy serves only the brightness statistics, one byte per pixel since the
        // image is single-channel 8-bit.
        Mat gray=gray(bitmap); Mat small=sized(gray,512); byte[] data=new byte[(int)small.total()];
        small.get(0,0,data); double sum=0; int dark=0,bright=0;
        // b&255 turns the signed byte into 0..255; pixels below 18 count as dark, above 245 as
        // bright.
        for(byte b:data){int value=b&255; sum+=value; if(value<18)dark++; if(value>245)bright++;}
        // Sharpness is measured at two scales from the full-size gray, each call resizing its own
        // copy.
        small.release(); double[] q512=sharpness(gray,512); double[] q1024=sharpness(gray,1024); gray.release();
        double m512=percentile(q512,.5), m1024=percentile(q1024,.5), p75=percentile(q1024,.75);
        // The blur hint needs all three measures low, so one sharp measure passes, e.g. a 512
        // median of 250 passes whatever the others are.
        String hint=m512<200&&m1024<75&&p75<90?"Фото смазано. Задержите телефон, коснитесь полки для фокуса и переснимите.":"";
        return new JSONObject().put("version",QUALITY_VERSION).put("width",bitmap.getWidth()).put("height",bitmap.getHeight())
            .put("brightness",Math.round(sum/data.length)).put("dark_fraction",dark/(double)data.length).put("bright_fraction",bright/(double)data.length)
            .put("sharpness_512_median",m512).put("sharpness_1024_median",m1024).put("sharpness_1024_p75",p75)
            .put("technical_pass",hint.isEmpty()).put("reason",hint).put("floor_check","not_automated")
            .put("calibration","BV5300-Pro-16-photos-pilot; not a validated quality model");
    }

    // Returns normalized segments: first the vertical frame edge (flag 0), then up to three horizontal lines crossing it (flag 1).
    static List<double[]> lines(Mat source, int guideId){
        init(); Mat gray=sized(source,640); Mat edges=new Mat(), found=new Mat(); List<double[]> result=new ArrayList<>();
        try{
            // Canny thresholds 55 and 140; segments must be at least 24% of the width long, with
            // gaps up to 12 pixels bridged.
            Imgproc.Canny(gray,edges,55,140); Imgproc.HoughLinesP(edges,found,1,Math.PI/180,35,gray.cols()*.24,12);
            // The side flag decides whether the frame edge is sought in the left or the right part
            // of the image.
            List<double[]> extras=new ArrayList<>(); double[] frame=null; double bestFrame=0; boolean left=CaptureGuide.left(guideId);
            for(int i=0;i<found.rows();i++){
                double[] l=found.get(i,0); double dx=l[2]-l[0], dy=l[3]-l[1], mid=(l[0]+l[2])/2;
                // A frame candidate spans over 30% of the height, is steep (|dx| under 0.6|dy|)
                // and has its midpoint in the outer 45% on the chosen side.
                if(Math.abs(dy)>gray.rows()*.3&&Math.abs(dx)<Math.abs(dy)*.6&&(left?mid<gray.cols()*.45:mid>gray.cols()*.55)){
                    // Favours long lines near 20% or 80% of the width: a 300-pixel-tall line whose
                    // midpoint sits at 0.25 of the width, left side, scores 300*(1-0.05)=285.
                    double score=Math.abs(dy)*(1-Math.abs(mid/gray.cols()-(left?.2:.8)));
                    if(score>bestFrame){bestFrame=score;frame=l;}
                }
                // The same segment can also qualify as a horizontal: longer than 32% of the width
                // with |dy| under 0.65|dx|.
                if(Math.abs(dx)>gray.cols()*.32&&Math.abs(dy)<Math.abs(dx)*.65) extras.add(l);
            }
            // Without a frame edge nothing is returned, even if horizontals exist; coordinates are
            // divided by the resized copy's size, giving resolution-independent values.
            if(frame==null)return result; result.add(new double[]{frame[0]/gray.cols(),frame[1]/gray.rows(),frame[2]/gray.cols(),frame[3]/gray.rows(),0});
            // Longest horizontals first, so a long line claims its height before shorter
            // near-duplicates.
            extras.sort((a,b)->Double.compare(Math.abs(b[2]-b[0]),Math.abs(a[2]-a[0]))); List<Double> usedMid=new ArrayList<>();
            for(double[] l:extras){
                // Intersection of the horizontal candidate with the frame line.
                double den=(frame[0]-frame[2])*(l[1]-l[3])-(frame[1]-frame[3])*(l[0]-l[2]);
                // A near-zero determinant means the two lines are parallel and have no usable
                // intersection.
                if(Math.abs(den)<1e-5) continue;
                double x=((frame[0]*frame[3]-frame[1]*frame[2])*(l[0]-l[2])-(frame[0]-frame[2])*(l[0]*l[3]-l[1]*l[2]))/den;
                double y=((frame[0]*frame[3]-frame[1]*frame[2])*(l[1]-l[3])-(frame[1]-frame[3])*(l[0]*l[3]-l[1]*l[2]))/den;
                // The crossing must lie within the image height and within the segment's x span
                // widened by 12% of the width on each side.
                if(y<0||y>gray.rows()||x<Math.min(l[0],l[2])-gray.cols()*.12||x>Math.max(l[0],l[2])+gray.cols()*.12)continue;
                // A line whose vertical midpoint is within 9% of the height of an accepted line
                // counts as a duplicate.
                double mid=(l[1]+l[3])/2; boolean duplicate=false; for(double value:usedMid)if(Math.abs(value-mid)<gray.rows()*.09)duplicate=true;
                if(!duplicate){usedMid.add(mid);result.add(new double[]{l[0]/gray.cols(),l[1]/gray.rows(),l[2]/gray.cols(),l[3]/gray.rows(),1});if(result.size()==4)break;}
            }
        } finally{gray.release();edges.release();found.release();}
        return result;
    }

    // Ratio-test matches from query descriptor index to train descriptor index.
    static Map<Integer,Integer> matches(Mat query, Mat train){
        Map<Integer,Integer> result=new HashMap<>();
        // Fewer than two descriptors on either side makes the two-neighbour ratio test impossible,
        // so an empty map is returned.
        if(query.rows()<2||train.rows()<2)return result;
        DescriptorMatcher matcher=DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE);
        List<MatOfDMatch> candidates=new ArrayList<>();
        matcher.knnMatch(query,train,candidates,2);
        for(MatOfDMatch item:candidates){
            DMatch[] pair=item.toArray();
            // Ratio test at 0.75: best distances 100 and 150 pass (100 < 112.5), while 100 and 120
            // fail.
            if(pair.length==2&&pair[0].distance<pair[1].distance*.75)
                result.put(pair[0].queryIdx,pair[0].trainIdx);
            item.release();
        }
        matcher.clear();return result;
    }

    // Convex hull area of the points as a fraction of the image area.
    static double hullArea(List<Point> points, int width, int height){
        // Fewer than three points cannot enclose an area, so zero is returned.
        if(points.size()<3)return 0;
        MatOfPoint contour=new MatOfPoint();contour.fromList(points);
        MatOfInt hullIndex=new MatOfInt();Imgproc.convexHull(contour,hullIndex);
        // convexHull yields indices into the contour, mapped back to the original points.
        List<Point> hull=new ArrayList<>();for(int i:hullIndex.toArray())hull.add(points.get(i));
        MatOfPoint hullContour=new MatOfPoint();hullContour.fromList(hull);
        // A hull of 20000 square pixels in a 720x960 image gives about 0.029.
        double area=Imgproc.contourArea(hullContour)/((double)width*height);
        contour.release();hullIndex.release();hullContour.release();return area;
    }

    static JSONObject pair(Features left, Features right, int a, int b) throws Exception {
        JSONObject output=new JSONObject().put("a",a).put("b",b);
        // Matching runs in both directions so that the loop below can require each side to be the
        // other's ratio-test winner.
        Map<Integer,Integer> first=matches(left.desc,right.desc), second=matches(right.desc,left.desc);
        KeyPoint[] leftKeys=left.keys.toArray(), rightKeys=right.keys.toArray();
        List<Point> fromLeft=new ArrayList<>(), fromRight=new ArrayList<>();
        // Keep only mutual best matches.
        for(Map.Entry<Integer,Integer> entry:first.entrySet())
            if(Objects.equals(entry.getKey(),second.get(entry.getValue()))){
                fromLeft.add(leftKeys[entry.getKey()].pt);fromRight.add(rightKeys[entry.getValue()].pt);
            }
        output.put("matches",fromLeft.size());
        int inliers=0;boolean found=false;double support=0,median=Double.NaN;
        // Below eight mutual matches no homography is tried and the result keeps zero inliers,
        // zero support, a null error and uncertain status.
        if(fromLeft.size()>=8){
            MatOfPoint2f p1=new MatOfPoint2f(),p2=new MatOfPoint2f();p1.fromList(fromLeft);p2.fromList(fromRight);
            // RANSAC with a 3-pixel threshold, 5000 iterations and 0.995 confidence; the mask
            // flags inliers in fromLeft order.
            Mat mask=new Mat();Mat h=Calib3d.findHomography(p1,p2,Calib3d.RANSAC,3,mask,5000,.995);Mat projected=new Mat();
            try{
                // The early return for an empty homography still runs the finally block that
                // releases the Mats.
                if(h.empty())return output.put("inliers",0).put("support_area_fraction",0.0)
                    .put("median_error_px",JSONObject.NULL).put("status","uncertain")
                    .put("message","Перекрытие не подтверждено. Повторите больше общих ячеек.");
                double[] matrix=new double[9];h.get(0,0,matrix);output.put("homography",new JSONArray(matrix));
                Core.perspectiveTransform(p1,projected,h);List<Point> keptLeft=new ArrayList<>(),keptRight=new ArrayList<>();
                List<Double> errors=new ArrayList<>();
                // For each inlier the error is the distance between the projected left point and
                // its matched right point.
                for(int i=0;i<fromLeft.size();i++)if(mask.get(i,0)[0]>0){
                    keptLeft.add(fromLeft.get(i));keptRight.add(fromRight.get(i));double[] pr=projected.get(i,0);
                    errors.add(Math.hypot(pr[0]-fromRight.get(i).x,pr[1]-fromRight.get(i).y));
                }
                // Taking the smaller coverage means both photos must share a broad region, not
                // just one.
                inliers=keptLeft.size();support=Math.min(hullArea(keptLeft,left.image.cols(),left.image.rows()),
                    hullArea(keptRight,right.image.cols(),right.image.rows()));
                double[] values=new double[errors.size()];for(int i=0;i<values.length;i++)values[i]=errors.get(i);
                median=values.length>0?percentile(values,.5):Double.NaN;
                // Needs at least 20 inliers, at least 30% of mutual matches as inliers, 3.5%
                // coverage and a median error of at most 2.5 pixels; 40 matches with 15 inliers
                // fails.
                found=inliers>=20&&inliers>=fromLeft.size()*.3&&support>=.035&&median<=2.5;
            } finally{p1.release();p2.release();mask.release();h.release();projected.release();}
        }
        return output.put("inliers",inliers).put("support_area_fraction",support)
            .put("median_error_px",Double.isFinite(median)?median:JSONObject.NULL)
            .put("status",found?"overlap_found":"uncertain")
            .put("message",found?"Общие детали найдены":"Перекрытие не подтверждено. Повторите больше общих ячеек.");
    }

    static JSONObject checkSet(JSONArray paths) throws Exception {
        init();long started=SystemClock.elapsedRealtime();List<Features> loaded=new ArrayList<>();JSONArray pairs=new JSONArray();int uncertain=0;
        try{
            // Only the first four entries are read, each needing a path; if one fails, the finally
            // closes those already built.
            for(int i=0;i<4;i++)loaded.add(new Features(paths.getJSONObject(i).getString("path")));
            // Neighbour pairs form a ring, the last closing back to the first photo.
            for(int[] item:new int[][]{{0,1},{1,2},{2,3},{3,0}}){
                JSONObject pair=pair(loaded.get(item[0]),loaded.get(item[1]),item[0],item[1]);pairs.put(pair);
                if(!pair.getString("status").equals("overlap_found"))uncertain++;
            }
        }finally{for(Features item:loaded)item.close();}
        // The set passes only when none of the four pairs came back uncertain.
        return new JSONObject().put("version",VERSION).put("status",uncertain==0?"overlap_found":"uncertain")
            .put("pairs",pairs).put("duration_ms",SystemClock.elapsedRealtime()-started)
            .put("scope","pair correspondences only; not final stitch or full rack coverage");
    }

    /**
     * Owns a downscaled image, its keypoints and descriptors; whoever creates it must close it.
     */
    static class Features implements AutoCloseable {
        Mat image,desc;MatOfKeyPoint keys;
        Features(String path){
            Mat loaded=Imgcodecs.imread(path,Imgcodecs.IMREAD_GRAYSCALE);
            if(loaded.empty()){loaded.release();throw new IllegalStateException("Не удалось прочитать фото");}
            // Keypoints are measured in this image of at most 960 rows, which is also the size
            // pair uses for coverage.
            image=sized(loaded,960);loaded.release();desc=new Mat();keys=new MatOfKeyPoint();Mat mask=new Mat();
            // At most 3500 features, 3 octave layers, contrast threshold .02, edge threshold 10,
            // sigma 1.6; the empty mask means the whole image is searched.
            SIFT engine=SIFT.create(3500,3,.02,10,1.6);
            try{engine.detectAndCompute(image,mask,keys,desc);}finally{mask.release();engine.clear();}
        }
        @Override public void close(){image.release();desc.release();keys.release();}
    }
}
