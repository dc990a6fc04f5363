/**
 * Holds a build number and a build timestamp as constants.
 */
public class BuildInfo{
    static final int BUILD_NUM = 74;
    static final String BUILD_DATE="Fri Jun 15 16:07:30 2001";
}
