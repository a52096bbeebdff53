/*
 * Plays a 24-second animated scene of a phone being moved, turned and tapped above a floor and a
 * wall, and lets the user pan, zoom and rotate the view or scrub through time by touch. On each
 * frame, onDraw calls setParameters to turn the clock into a phone pose (motionX/Y/Z plus
 * motionRotation), ring states and hand placement. It then builds rotationMatrix from that pose
 * and the view's baseMatrix, projects every vertex with a perspective divide, and paints paths
 * through the projected points. RotationVector holds a unit quaternion and Matrix a 3×3 matrix
 * stored by rows. onTouchEvent edits baseRotation, scale and the pan offsets, while start, stop
 * and startOver drive the clock and the activity's play button.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * All scene state lives in fields shared by onDraw, setParameters, drawRing and onTouchEvent,
 * which the view framework calls on the UI thread. onSizeChanged must run before the first onDraw
 * because it allocates every vertex array.
 */
public class MovieView extends View {

    /**
     * Set in init by casting the constructor's Context; supplies the orientation used to rotate
     * both the canvas and touch input, and the playButton whose image follows the play state.
     */
    MainActivity mainActivity;

    /**
     * Unit quaternion with vector part (x, y, z) and real part scalar; the defaults (0, 0, 0, 1)
     * mean no rotation. Matrix.fromRotationVector and toMatrix turn it into the matrix that onDraw
     * applies to vertices.
     */
    public class RotationVector {
        float x = 0;
        float y = 0;
        float z = 0;
        float scalar = 1;

        public RotationVector() {

        }

        public RotationVector(float x, float y, float z, float scalar) {
            assign(x,y,z,scalar);
        }

        public RotationVector(RotationVector v) {
            assign(v.x,v.y,v.z,v.scalar);
        }

        public void assign(float x, float y, float z, float scalar) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.scalar = scalar;
        }

        /**
         * Replaces the rotation with one given as an axis-angle vector whose length is the angle
         * in radians. The vector part is sin(angle/2) times the unit axis, and scalar is the
         * non-negative root that makes the quaternion unit length, which equals cos(angle/2) only
         * for angles up to π; every call in setParameters stays within that range. Example: (0,
         * π/4, 0) gives y = sin(π/8) ≈ 0.383 and scalar ≈ 0.924.
         */
        public void setRotation(float x, float y, float z) {
            float norm = (float)Math.sqrt(x*x+y*y+z*z);

            // A zero vector has no axis, so it maps to the identity rather than dividing by zero.
            if (norm==0) {
                this.x = this.y = this.z = 0;
                this.scalar = 1;
            } else {
                this.x = (float)Math.sin(norm/2)*(x/norm);
                this.y = (float)Math.sin(norm/2)*(y/norm);
                this.z = (float)Math.sin(norm/2)*(z/norm);
                this.scalar = (float)Math.sqrt(1-this.x*this.x-this.y*this.y-this.z*this.z);
            }
        }

        /**
         * Composes the current rotation with another one given as an axis-angle vector. Its
         * quaternion r is built the same way as in setRotation, and this is replaced with the
         * Hamilton product this·r. A zero vector returns early and leaves the rotation unchanged.
         */
        public void addRotation(float x, float y, float z) {
            float norm = (float)Math.sqrt(x*x+y*y+z*z);

            if (norm == 0) return;

            float rx = (float)Math.sin(norm/2)*(x/norm);
            float ry = (float)Math.sin(norm/2)*(y/norm);
            float rz = (float)Math.sin(norm/2)*(z/norm);
            float rs = (float)Math.sqrt(1-rx*rx-ry*ry-rz*rz);

            // Product terms, with s and v the current scalar and vector: real part rs·s − r·v,
            // vector part rs·v + s·r + v×r.
            float vx = rs*this.x + rx*this.scalar - ry*this.z + rz*this.y;
            float vy = rs*this.y + ry*this.scalar - rz*this.x + rx*this.z;
            float vz = rs*this.z + rz*this.scalar - rx*this.y + ry*this.x;
            float vs = rs*this.scalar - rx*this.x - ry*this.y - rz*this.z;

            // Dividing by the length restores unit length, which float rounding wears away when
            // rotations are added again and again, as onTouchEvent does on every two-finger move.
            float vn = (float)Math.sqrt(vs*vs+vx*vx+vy*vy+vz*vz);

            this.x = vx/vn;
            this.y = vy/vn;
            this.z = vz/vn;
            this.scalar = vs/vn;
        }

        /**
         * Builds the same nine entries as Matrix.fromRotationVector, but into a new Matrix. They
         * are the standard quaternion rotation matrix transposed, so applying the matrix by rows,
         * as onDraw does, turns points by the inverse of the quaternion's rotation.
         */
        public Matrix toMatrix() {
            return new Matrix(scalar*scalar+x*x-y*y-z*z, 2*(x*y+scalar*z), 2*(x*z-scalar*y),
                    2*(y*x-scalar*z), scalar*scalar-x*x+y*y-z*z, 2*(y*z+scalar*x),
                    2*(z*x+scalar*y), 2*(z*y-scalar*x), scalar*scalar-x*x-y*y+z*z);
        }
    }

    /**
     * 3×3 matrix stored by rows: xX, xY, xZ form the first row, and a point's new x is xX·x + xY·y
     * + xZ·z. The field defaults make it the identity.
     */
    public class Matrix {
        float xX = 1;
        float xY = 0;
        float xZ = 0;
        float yX = 0;
        float yY = 1;
        float yZ = 0;
        float zX = 0;
        float zY = 0;
        float zZ = 1;

        public Matrix() {
        }

        /**
         * Arguments are given row by row, in the same order as the fields.
         */
        public Matrix(float xX, float xY, float xZ, float yX, float yY, float yZ, float zX, float zY, float zZ) {
            assign(xX,xY,xZ,yX,yY,yZ,zX,zY,zZ);
        }

        public Matrix(Matrix m) {
            assign(m.xX,m.xY,m.xZ,m.yX,m.yY,m.yZ,m.zX,m.zY,m.zZ);
        }

        public void assign(float xX, float xY, float xZ, float yX, float yY, float yZ, float zX, float zY, float zZ) {
                this.xX = xX;
                this.xY = xY;
                this.xZ = xZ;
                this.yX = yX;
                this.yY = yY;
                this.yZ = yZ;
                this.zX = zX;
                this.zY = zY;
                this.zZ = zZ;
        }

        /**
         * Replaces this with this × m. Every product is evaluated as an argument before assign
         * writes any field, so the in-place update reads only old values, even when m is this.
         */
        public void multiply(Matrix m) {
            assign(this.xX*m.xX+this.xY*m.yX+this.xZ*m.zX, this.xX*m.xY+this.xY*m.yY+this.xZ*m.zY, this.xX*m.xZ+this.xY*m.yZ+this.xZ*m.zZ,
                    this.yX*m.xX+this.yY*m.yX+this.yZ*m.zX, this.yX*m.xY+this.yY*m.yY+this.yZ*m.zY, this.yX*m.xZ+this.yY*m.yZ+this.yZ*m.zZ,
                    this.zX*m.xX+this.zY*m.yX+this.zZ*m.zX, this.zX*m.xY+this.zY*m.yY+this.zZ*m.zY, this.zX*m.xZ+this.zY*m.yZ+this.zZ*m.zZ);
        }

        /**
         * Replaces this with m × this; as with multiply, all nine sums are computed before
         * anything is overwritten.
         */
        public void preMultiply(Matrix m) {
            assign(m.xX*this.xX+m.xY*this.yX+m.xZ*this.zX, m.xX*this.xY+m.xY*this.yY+m.xZ*this.zY, m.xX*this.xZ+m.xY*this.yZ+m.xZ*this.zZ,
                    m.yX*this.xX+m.yY*this.yX+m.yZ*this.zX, m.yX*this.xY+m.yY*this.yY+m.yZ*this.zY, m.yX*this.xZ+m.yY*this.yZ+m.yZ*this.zZ,
                    m.zX*this.xX+m.zY*this.yX+m.zZ*this.zX, m.zX*this.xY+m.zY*this.yY+m.zZ*this.zY, m.zX*this.xZ+m.zY*this.yZ+m.zZ*this.zZ);
        }

        /**
         * Overwrites all nine entries from the quaternion, so no earlier state carries over. A
         * quaternion that is not unit length would also scale points, which is why
         * RotationVector's methods keep the length at one.
         */
        public void fromRotationVector(RotationVector v) {
            xX = v.scalar*v.scalar+v.x*v.x-v.y*v.y-v.z*v.z;
            xY = 2*(v.x*v.y+v.scalar*v.z);
            xZ = 2*(v.x*v.z-v.scalar*v.y);
            yX = 2*(v.y*v.x-v.scalar*v.z);
            yY = v.scalar*v.scalar-v.x*v.x+v.y*v.y-v.z*v.z;
            yZ = 2*(v.y*v.z+v.scalar*v.x);
            zX = 2*(v.z*v.x+v.scalar*v.y);
            zY = 2*(v.z*v.y-v.scalar*v.x);
            zZ = v.scalar*v.scalar-v.x*v.x-v.y*v.y+v.z*v.z;
        }
    }

    /**
     * View size in pixels from onSizeChanged. radius is half the smaller side, and every shape,
     * stroke width and offset is a multiple of it.
     */
    float width, height, minSize;

    /**
     * Touch tracking between events. x0 and y0 hold the last point (one finger) or midpoint (two
     * fingers) in orientation-adjusted coordinates. xy0 > 0 means a one-finger sample exists and
     * dist > 0 means a two-finger spread exists; −1 marks no gesture in progress.
     */
    float x0 = -1;
    float y0 = -1;
    float xy0 = -1;
    float dist = -1;

    float cx, cy;
    float radius;
    /**
     * scale multiplies every rotated offset from the centre (pinch zoom). phi is the last
     * two-finger atan2 angle, used to turn a twist into rotation.
     */
    float scale = 1, phi = 0;
    /**
     * Phone offset in the scene, set every frame by setParameters and turned by baseMatrix before
     * it is added to phone and hand vertices.
     */
    float motionX = 0, motionY = 0, motionZ = 0;
    /**
     * Hand offset from the phone's centre in the phone's own frame; handZ is the lift above the
     * phone's surface.
     */
    float handX = 0, handY = 0, handZ = 0;
    /**
     * Unit direction set by perp; the hand profile is laid out along (sinH, −cosH) in the phone's
     * plane.
     */
    float cosH = 1, sinH = 0;
    /**
     * Subtracted from the hand vertices' z and y values before onDraw scales them by radius/3000.
     */
    float zOffset = (float)(8400 - 4800*Math.sqrt(3));
    float yOffset = (float)(42240*Math.sqrt(3) - 72960);

    /**
     * time is the script clock in seconds. xscreen and yscreen are pan offsets in pixels, added
     * after projection so they shift the picture without changing perspective.
     */
    float time = 0, xscreen = 0, yscreen = 0;

    /**
     * Rebuilt each frame in onDraw as baseMatrix × phone rotation; perp and drawRing read it as
     * well.
     */
    Matrix rotationMatrix = new Matrix();

    /**
     * The viewer's rotation of the whole scene, changed by two-finger gestures. Each change to
     * baseRotation is followed by fromRotationVector so that baseMatrix stays in step.
     */
    Matrix baseMatrix = new Matrix();
    RotationVector baseRotation = new RotationVector();
    /**
     * The phone's own rotation, overwritten by setParameters on every frame.
     */
    RotationVector motionRotation = new RotationVector();

    int pointCount = 0;
    /**
     * redRing picks the ring whose outer disc is red: −1 means none, 0 and 2 both light the pair
     * of rings at ±0.04·radius, and 1 and 3–9 each light one ring. A ring's inner disc turns green
     * once greenRing reaches that ring's threshold.
     */
    int redRing = -1, greenRing = -1;

    /**
     * Colours are set in init. The 0x80-alpha colours are half transparent, so the floor, wall and
     * panels tint what lies beneath them. handPaint keeps the Paint defaults.
     */
    Paint phonePaint = new Paint();
    Paint linePaint = new Paint();
    Paint screenPaint = new Paint();
    Paint floorPaint = new Paint();
    Paint wallPaint = new Paint();
    Paint buttonPaint = new Paint();
    Paint ringPaint = new Paint();
    Paint redPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint orangePaint = new Paint();
    Paint bluePaint = new Paint();
    Paint grayPaint = new Paint();
    Paint flashPaint = new Paint();
    Paint handPaint = new Paint();

    /**
     * One Path is reused for every shape. Each drawing step, drawRing included, rewinds it first
     * so shapes never carry over.
     */
    Path path = new Path();

    /**
     * Scene points in pixels, built by onSizeChanged with x and y around (cx, cy). screenX and
     * screenY receive their projections each frame. All of these arrays are indexed up to
     * vertexX.length, so they must have equal length.
     */
    float[] vertexX;
    float[] vertexY;
    float[] vertexZ;
    float[] screenX;
    float[] screenY;
    /**
     * Chooses the transform for each point in onDraw: mobile points follow the phone's pose, hand
     * points follow it through the hand layout, and all others get only the view rotation.
     */
    boolean[] mobile;
    boolean[] hand;

    /**
     * Set per frame by setParameters. flash is true in a tap slot's middle window (local time
     * between 0.4 and 0.6); showHand is true for the whole tap slot.
     */
    boolean flash = false;
    boolean showHand = false;

    /**
     * Eye distance for the perspective divide, 2·minSize, set in onSizeChanged.
     */
    float viewDistance;

    /**
     * Each constructor ends in init, so paints and the starting view rotation are set however the
     * view is created.
     */
    public MovieView(Context context) {
        super(context);
        init(context);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The context must be a MainActivity; the cast throws ClassCastException otherwise. Geometry
     * is not built here because it depends on the view size, which only onSizeChanged knows.
     */
    public void init(Context context) {
        mainActivity = (MainActivity)context;

        phonePaint.setStyle(Paint.Style.FILL);
        phonePaint.setColor(0xFF000000);
        screenPaint.setStyle(Paint.Style.FILL);
        screenPaint.setColor(0xFFFFFFFF);
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(0xFF000000);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(0xFFFF0000);
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(0xFF00FF00);
        orangePaint.setStyle(Paint.Style.FILL);
        orangePaint.setColor(0x80FF8000);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(0x800000FF);
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setColor(0x80808080);
        flashPaint.setStyle(Paint.Style.FILL);
        flashPaint.setColor(0x80000000);

        floorPaint.setStyle(Paint.Style.FILL);
        floorPaint.setColor(0x80808080);
        wallPaint.setStyle(Paint.Style.FILL);
        wallPaint.setColor(0x808080FF);

        setBackgroundColor(0xFFFFFFFF);

        // Fixed starting view angle. scalar is solved from the other three so the quaternion has
        // unit length: 0.214² + 0.545² + 0.362² ≈ 0.474, so scalar ≈ √0.526 ≈ 0.725. startOver
        // repeats these steps exactly.
        baseRotation.x = 0.214f;
        baseRotation.y = -0.545f;
        baseRotation.z = 0.362f;
        baseRotation.scalar = (float)Math.sqrt(1-baseRotation.x*baseRotation.x-baseRotation.y*baseRotation.y-baseRotation.z*baseRotation.z);
        baseMatrix.fromRotationVector(baseRotation);

        scale = 0.8f;
    }

    /**
     * Rebuilds all geometry in pixel units whenever the size changes, since every vertex, the
     * stroke width and the eye distance scale with radius or minSize.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        minSize = Math.min(w,h);

        cx = width/2;
        cy = height/2;
        radius = minSize/2;

        // Index groups that onDraw relies on: 0–11 the phone outline with its corner control
        // points, 12–15 the screen rectangle, 16–23 the button, 24–29 the floor and wall corners,
        // 30–37 two half-screen panels, 38–63 the hand outline, and 64–114 curves stroked with
        // linePaint. That makes 115 points in all.
        vertexX = new float[]{cx - 0.5f*radius, cx - 0.5f*radius, cx - 0.4f*radius, cx + 0.4f*radius, cx + 0.5f*radius, cx + 0.5f*radius, cx + 0.5f*radius, cx + 0.5f*radius, cx + 0.4f*radius, cx - 0.4f*radius, cx - 0.5f*radius, cx - 0.5f*radius,
                cx - 0.4f*radius, cx - 0.4f*radius, cx + 0.4f*radius, cx + 0.4f*radius,
                cx - 0.15f*radius, cx - 0.25f*radius, cx - 0.25f*radius, cx - 0.15f*radius, cx + 0.15f*radius, cx + 0.25f*radius, cx + 0.25f*radius, cx + 0.15f*radius,
                cx, cx, cx - 1.6f*radius, cx - 1.6f*radius, cx, cx,
                cx, cx - 0.365f*radius, cx - 0.365f*radius, cx, cx, cx + 0.365f*radius, cx + 0.365f*radius, cx,
                cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx,
                cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx, cx,
                cx - 0.85f*radius, cx - 0.8f*radius, cx - 0.85f*radius, cx - 0.9f*radius, cx - 0.85f*radius, cx - 0.925f*radius, cx - 0.875f*radius, cx - 0.925f*radius, cx - 0.975f*radius, cx - 0.925f*radius, cx - 0.9f*radius, cx - 0.7f*radius, cx - 0.7f*radius, cx - 0.9f*radius, cx - 1.1f*radius, cx - 1.1f*radius, cx - 0.775f*radius, cx - 0.725f*radius, cx - 0.725f*radius, cx - 0.775f*radius, cx - 0.825f*radius, cx - 0.825f*radius,
                cx, cx, cx, cx, cx, cx, cx, cx, cx, cx,
                cx, cx, cx, cx, cx, cx, cx, cx, cx, cx,
                cx, cx, cx, cx, cx, cx, cx, cx, cx};
        // Hand points 38–63 hold plain numbers rather than offsets from cy; onDraw maps them
        // through yOffset and radius/3000.
        vertexY = new float[]{cy - 0.7f*radius, cy - 0.8f*radius, cy - 0.8f*radius, cy - 0.8f*radius, cy - 0.8f*radius, cy - 0.7f*radius, cy + 0.7f*radius, cy + 0.8f*radius, cy + 0.8f*radius, cy + 0.8f*radius, cy + 0.8f*radius, cy + 0.7f*radius, cy - 0.7f*radius, cy + 0.55f*radius, cy + 0.55f*radius, cy - 0.7f*radius, cy + 0.625f*radius, cy + 0.625f*radius, cy + 0.725f*radius, cy + 0.725f*radius, cy + 0.725f*radius, cy + 0.725f*radius, cy + 0.625f*radius, cy + 0.625f*radius, cy - radius, cy + radius, cy - radius, cy + radius, cy - radius, cy + radius, cy - 0.44f*radius, cy - 0.44f*radius, cy + 0.29f*radius, cy + 0.29f*radius, cy - 0.44f*radius, cy - 0.44f*radius, cy + 0.29f*radius, cy + 0.29f*radius, 200, 200, 200, 50, 50, 50, 50, 80, 80, 80, 300, 300, 300, 300, 500, 500, 500, 680, 680, 750, 850, 850, 850, 900, 800, 800, cy - 0.35f*radius, cy - 0.3f*radius, cy - 0.25f*radius, cy - 0.2f*radius, cy - 0.15f*radius, cy - 0.35f*radius, cy - 0.3f*radius, cy - 0.25f*radius, cy - 0.2f*radius, cy - 0.15f*radius, cy - 0.05f*radius, cy - 0.05f*radius, cy + 0.15f*radius, cy + 0.15f*radius, cy + 0.15f*radius, cy - 0.05f*radius, cy + 0.175f*radius, cy + 0.175f*radius, cy + 0.25f*radius, cy + 0.25f*radius, cy + 0.25f*radius, cy + 0.175f*radius, cy - 0.45f*radius, cy - 0.4f*radius, cy - 0.35f*radius, cy - 0.3f*radius, cy - 0.25f*radius, cy - 0.45f*radius, cy - 0.4f*radius, cy - 0.35f*radius, cy - 0.3f*radius, cy - 0.25f*radius, cy + 0.0f*radius, cy + 0.0f*radius, cy - 0.2f*radius, cy - 0.2f*radius, cy - 0.2f*radius, cy + 0.0f*radius, cy - 0.2f*radius, cy + 0.05f*radius, cy + 0.05f*radius, cy + 0.25f*radius, cy + 0.25f*radius, cy + 0.25f*radius, cy + 0.05f*radius, cy + 0.275f*radius, cy + 0.275f*radius, cy + 0.35f*radius, cy + 0.35f*radius, cy + 0.35f*radius, cy + 0.275f*radius};
        // The floor lies in z = 0 and runs to x = cx − 1.6·radius. The wall lies in x = cx and
        // rises to z = 1.6·radius (points 28 and 29), sharing the edge 24–25 with the floor. So
        // points 64–85 (z = 0, left of cx) lie on the floor and points 86–114 (x = cx, z from 0.7
        // to 1.1·radius) on the wall.
        vertexZ = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1.6f*radius, 1.6f*radius, 0, 0, 0, 0, 0, 0, 0, 0,
                1700, 1530, 1450, 1350, 1100, 1050, 900, 900, 400, 0, 0, 300, 700, 600, 600, 700, 600, 600, 750, 650, 800, 900, 1000, 1350, 1450, 1700,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                radius*0.85f, radius*0.9f, radius*0.85f, radius*0.8f, radius*0.85f, radius*0.925f, radius*0.975f, radius*0.925f, radius*0.875f, radius*0.925f, radius, radius*0.9f, radius*0.9f, radius, radius*1.1f, radius*1.1f, radius*0.75f, radius*0.9f, radius*1.1f, radius*1.1f, radius*0.9f, radius*0.7f, radius*0.7f, radius*1.025f, radius*1.075f, radius*1.075f, radius*1.025f, radius*0.975f, radius*0.975f};

        pointCount = vertexX.length;

        screenX = new float[vertexX.length];
        screenY = new float[vertexX.length];

        // Only points 0–23 and 30–37 end up mobile: the floor and wall corners 24–29 are cleared
        // here, and everything from 38 on is cleared below.
        mobile = new boolean[vertexX.length];
        for (int i=0; i<vertexX.length; i++) mobile[i] = true;
        mobile[29] = false;
        mobile[28] = false;
        mobile[27] = false;
        mobile[26] = false;
        mobile[25] = false;
        mobile[24] = false;

        hand = new boolean[vertexX.length];
        for (int i=0; i<38; i++) hand[i] = false;
        for (int i=38; i<64; i++) hand[i] = true;
        for (int i=64; i<pointCount; i++) hand[i] = false;
        // Runs after the hand flags are set, so hand points are not mobile and reach onDraw's hand
        // branch.
        for (int i=38; i<pointCount; i++) mobile[i] = false;

        viewDistance = 2*minSize;

        linePaint.setStyle(Paint.Style.STROKE);
        // Stroke width follows radius, so lines keep their proportion at any view size.
        linePaint.setStrokeWidth(0.02f*radius);
        linePaint.setColor(0xFF000000);

        // Resetting the clock base means a running animation restarts from time 0 after each size
        // change. A paused one keeps its time until start recomputes nt.
        nt = System.nanoTime();

        // Starting pan is half a radius to the left; startOver sets the same value.
        xscreen = -0.5f*radius;
    }

    /**
     * Restores the starting clock, pan, view rotation and zoom and leaves time-scrub mode, then
     * calls start. Since time is now 0, start begins playing.
     */
    public void startOver() {
        time = 0f;
        xscreen = -0.5f*radius;
        yscreen = 0;
        baseRotation.x = 0.214f;
        baseRotation.y = -0.545f;
        baseRotation.z = 0.362f;
        baseRotation.scalar = (float)Math.sqrt(1-baseRotation.x*baseRotation.x-baseRotation.y*baseRotation.y-baseRotation.z*baseRotation.z);
        baseMatrix.fromRotationVector(baseRotation);
        scale = 0.8f;
        timeSwipe = false;
        timeSwipeIndicator = 0;
        start();
    }

    boolean timeSwipe = false;

    boolean run = true;
    long nt = 0;
    int orientation = 0;

    /**
     * Resumes from the current time by moving the clock base back. At time 3.2 s, nt = now −
     * 3.2·10⁹ ns, so the next setParameters reads 3.2 s plus the elapsed time. At 24 s or later it
     * does not play; it rewinds to 0, stays paused and shows the start icon.
     */
    public void start() {
        if (time < 24) {
            run = true;
            nt = System.nanoTime() - Math.round(time*1e9);
            mainActivity.playButton.setImageResource(R.drawable.stop);
        } else {
            time = 0;
            timeSwipeIndicator = 0;
            run = false;
            mainActivity.playButton.setImageResource(R.drawable.start);
        }

        // Requests a frame; onDraw keeps requesting more while run is true.
        invalidate();
    }

    /**
     * 0 at time 0, 2 at 24 s or later, 1 in between. onDraw shows the upward arrow unless the
     * value is 0 and the downward arrow unless it is 2.
     */
    int timeSwipeIndicator = 0;

    /**
     * Pauses play and sets the play button to rewind at the end or to start otherwise. The frame
     * loop ends because onDraw calls invalidate only while run is true.
     */
    public void stop() {
        run = false;
        if (time >= 24) mainActivity.playButton.setImageResource(R.drawable.rewind);
        else mainActivity.playButton.setImageResource(R.drawable.start);
        if (time >= 24) {
            timeSwipeIndicator = 2;
        } else if (time == 0) {
            timeSwipeIndicator = 0;
        } else {
            timeSwipeIndicator = 1;
        }
    }

    // Animation script: each time slot sets the phone's pose, the ring states and the tapping hand.
    public void setParameters() {
        // While playing, time is the nanoseconds elapsed since nt, wrapped at 25 s and converted
        // to seconds. The last branch stops play once the time reaches 24. Slots last one second
        // except the one from 12 to 14. Tap slots show the hand, move green one ring on at local
        // time 0.5 and flash from 0.4 to 0.6; most moving slots move red to the next ring at 0.5.
        if (run) time = ((System.nanoTime() - nt) % 25000000000L)/ 1000000000f;

        // Shadows the field so each branch can subtract its slot start and work in local time from
        // 0 to 1, while this.time keeps the global clock for start, stop and scrubbing.
        float time = this.time;

        if (time < 1) {
            // Slides the phone from −radius to −radius/2 along x; at t = 0.5, motionX =
            // −0.75·radius.
            motionX = (time-0)*radius/2-radius;
            motionY = 0;
            motionZ = 0;
            motionRotation.setRotation(0, 0, 0);
            redRing = 0;
            greenRing = -1;
            flash = false;
            showHand = false;
        } else if (time < 2) {
            time -= 1;
            motionX = -radius/2;
            motionY = 0;
            motionZ = 0;
            motionRotation.setRotation(0, 0, 0);
            redRing = 0;
            greenRing = time<0.5 ? -1 : 0;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0.1f*radius;
            handY = -0.275f*radius;
            // Fingertip height: radius·max(0, |t − 0.5| − 0.1) is 0.4·radius at t = 0, 0.2·radius
            // at t = 0.2, zero over 0.4 ≤ t ≤ 0.6 (the flash window), then rises again.
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            // Orients the hand from the previous frame's rotationMatrix, since onDraw rebuilds
            // that matrix only after this method returns.
            perp();
        } else if (time < 3) {
            time -= 2;
            // Moves the offset along an arc of radius radius/2 while tilting the phone about y by
            // the same angle. At t = 1 it reaches 45°, i.e. (−0.354·radius, 0, 0.354·radius), the
            // values the next slot holds.
            motionX = -radius/2*(float)Math.cos((float)Math.PI/4*time);
            motionY = 0;
            motionZ = radius/2*(float)Math.sin((float)Math.PI/4*time);
            motionRotation.setRotation(0, (float)Math.PI/4*time, 0);
            redRing = time<0.5 ? 0 : 1;
            greenRing = 0;
            flash = false;
            showHand = false;
        } else if (time < 4) {
            time -= 3;
            motionX = -radius/2*(float)Math.cos((float)Math.PI/4);
            motionY = 0;
            motionZ = radius/2*(float)Math.sin((float)Math.PI/4);
            motionRotation.setRotation(0, (float)Math.PI/4, 0);
            redRing = 1;
            greenRing = time<0.5 ? 0 : 1;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 5) {
            time -= 4;
            // Blends linearly from the tilted position to x = −radius while the rotation vector
            // moves from π/4 about y to π about z. Its length stays at or below π throughout.
            motionX = -radius/2*(float)Math.cos(Math.PI/4)*(1-time)-radius*time;
            motionY = 0;
            motionZ = radius/2*(float)Math.sin(Math.PI/4)*(1-time);
            motionRotation.setRotation(0, (float)Math.PI/4*(1-time), (float)Math.PI*time);
            redRing = time<0.5 ? 1 : 2;
            greenRing = 1;
            flash = false;
            showHand = false;
        } else if (time < 6) {
            // This slot does not shift time, as nothing in it moves.
            motionX = -radius;
            motionY = 0;
            motionZ = 0;
            motionRotation.setRotation(0, 0, (float)Math.PI);
            redRing = 2;
            greenRing = 1;
            flash = false;
            showHand = false;
        } else if (time < 7) {
            time -= 6;
            // Repeats the first slot's slide, with the phone now turned half a turn about z.
            motionX = (time-0)*radius/2-radius;
            motionY = 0;
            motionZ = 0;
            motionRotation.setRotation(0, 0, (float)Math.PI);
            redRing = 2;
            greenRing = 1;
            flash = false;
            showHand = false;
        } else if (time < 8) {
            time -= 7;
            motionX = -radius/2;
            motionY = 0;
            motionZ = 0;
            motionRotation.setRotation(0, 0, (float)Math.PI);
            redRing = 2;
            greenRing = time<0.5 ? 1 : 2;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = -0.1f*radius;
            handY = 0.125f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 9) {
            time -= 8;
            // The half turn is set first and the tilt composed onto it with addRotation. Adding
            // the two as one rotation vector would describe a different rotation.
            motionX = -radius/2*(float)Math.cos((float)Math.PI/4*time);
            motionY = 0;
            motionZ = radius/2*(float)Math.sin((float)Math.PI/4*time);
            motionRotation.setRotation(0, 0, (float)Math.PI);
            motionRotation.addRotation(0, (float)Math.PI/4*time, 0);
            redRing = time<0.5 ? 2 : 3;
            greenRing = 2;
            flash = false;
            showHand = false;
        } else if (time < 10) {
            time -= 9;
            motionX = -radius/2*(float)Math.cos((float)Math.PI/4);
            motionY = 0;
            motionZ = radius/2*(float)Math.sin((float)Math.PI/4);
            motionRotation.setRotation(0, 0, (float)Math.PI);
            motionRotation.addRotation(0, (float)Math.PI/4, 0);
            redRing = 3;
            greenRing = time<0.5 ? 2 : 3;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 11) {
            time -= 10;
            // The offset distance runs from radius/2·1/√2 ≈ 0.354·radius at t = 0 to
            // radius/2·1.6/√2 ≈ 0.566·radius at t = 1, while the z-turn goes from −π to −π/2.
            // Setting motionZ = −motionX keeps the offset on the 45° diagonal of the x–z plane.
            motionX = -radius/2*(float)((Math.abs(Math.cos((float)Math.PI/2*time))+Math.abs(Math.sin((float)Math.PI/2*time))*1.6)/Math.sqrt(2));
            motionY = 0;
            motionZ = -motionX;
            motionRotation.setRotation(0, 0, (float)Math.PI/2*time-(float)Math.PI);
            motionRotation.addRotation(0, (float)Math.PI/4, 0);
            redRing = time<0.5 ? 3 : 4;
            greenRing = 3;
            flash = false;
            showHand = false;
        } else if (time < 12) {
            time -= 11;
            // Holds the end values of the previous slot.
            motionX = -radius/2*(float)((Math.abs(Math.cos((float)Math.PI/2))+Math.abs(Math.sin((float)Math.PI/2))*1.6)/Math.sqrt(2));
            motionY = 0;
            motionZ = -motionX;
            motionRotation.setRotation(0, 0, -(float)Math.PI/2);
            motionRotation.addRotation(0, (float)Math.PI/4, 0);
            redRing = 4;
            greenRing = time<0.5 ? 3 : 4;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 14) {
            // This slot lasts two seconds. The z-turn runs from −π/2 to π/2, and the offset runs
            // from 0.566·radius to 0.354·radius at t = 1 and back. Red is off for 0.5 ≤ t ≤ 1.5
            // and moves to ring 5 after that.
            time -= 12;
            motionX = -radius/2*(float)((Math.abs(Math.sin((float)Math.PI/2*time))+Math.abs(Math.cos((float)Math.PI/2*time))*1.6)/Math.sqrt(2));
            motionY = 0;
            motionZ = -motionX;
            motionRotation.setRotation(0, 0, (float)Math.PI/2*time-(float)Math.PI/2);
            motionRotation.addRotation(0, (float)Math.PI/4, 0);
            redRing = time<0.5 ? 4 : (time>1.5 ? 5 : -1);
            greenRing = 4;
            flash = false;
            showHand = false;
        } else if (time < 15) {
            time -= 14;
            motionX = -radius/2*(float)(1.6/Math.sqrt(2));
            motionY = 0;
            motionZ = -motionX;
            motionRotation.setRotation(0, 0, (float)Math.PI/2);
            motionRotation.addRotation(0, (float)Math.PI/4, 0);
            redRing = 5;
            greenRing = time<0.5 ? 4 : 5;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 16) {
            time -= 15;
            // Continues the tilt from 45° to 90° about y while the offset follows an arc of radius
            // 0.8·radius, ending at (0, 0, 0.8·radius).
            motionX = -radius/2*1.6f*(float)Math.cos((float)Math.PI/4+(float)Math.PI/4*time);
            motionY = 0;
            motionZ = radius/2*1.6f*(float)Math.sin((float)Math.PI/4+(float)Math.PI/4*time);
            motionRotation.setRotation(0, 0, (float)Math.PI/2);
            motionRotation.addRotation(0, (float)Math.PI/4+(float)Math.PI/4*time, 0);
            redRing = -1;
            greenRing = 5;
            flash = false;
            showHand = false;
        } else if (time < 17) {
            time -= 16;
            motionX = 0;
            motionY = 0;
            // Raises the offset from 0.8·radius to radius while the z-turn goes from π/2 to 3π/4.
            motionZ = radius/2*(1.6f+0.4f*time);
            motionRotation.setRotation(0, 0, (float)Math.PI/2+(float)Math.PI/4*time);
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = time<0.5 ? -1 : 6;
            greenRing = 5;
            flash = false;
            showHand = false;
        } else if (time < 18) {
            time -= 17;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, (float)(Math.PI*3/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = 6;
            greenRing = time<0.5 ? 5 : 6;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 19) {
            time -= 18;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, (float)(Math.PI*3/4));
            // Composing a quarter z-turn with addRotation carries the angle from 3π/4 to 5π/4,
            // which the next slot sets as the same rotation −3π/4. Reaching that angle through
            // setRotation alone would need a rotation vector longer than π.
            motionRotation.addRotation(0, 0, time*(float)Math.PI/2);
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = time<0.5 ? 6 : 7;
            greenRing = 6;
            flash = false;
            showHand = false;
        } else if (time < 20) {
            time -= 19;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, -(float)(Math.PI*3/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = 7;
            greenRing = time<0.5 ? 6 : 7;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 21) {
            time -= 20;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            // The z-turn goes from −3π/4 to −π/4 here, and in the later turning slot from −π/4 to
            // π/4.
            motionRotation.setRotation(0, 0, (float)Math.PI/2*time-(float)(Math.PI*3/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = time<0.5 ? 7 : 8;
            greenRing = 7;
            flash = false;
            showHand = false;
        } else if (time < 22) {
            time -= 21;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, -(float)(Math.PI/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = 8;
            greenRing = time<0.5 ? 7 : 8;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else if (time < 23) {
            time -= 22;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, (float)Math.PI/2*time-(float)(Math.PI/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = time<0.5 ? 8 : 9;
            greenRing = 8;
            flash = false;
            showHand = false;
        } else if (time < 24) {
            time -= 23;
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, (float)(Math.PI/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = 9;
            greenRing = time<0.5 ? 8 : 9;
            flash = 0.4f<time && time<0.6f;
            showHand = true;
            handX = 0;
            handY = -0.075f*radius;
            handZ = radius*Math.max(0, Math.abs(time-0.5f)-0.1f);
            perp();
        } else {
            // At 24 s or later the final pose is held with every ring green, and stop pauses play
            // and shows the rewind icon.
            motionX = 0;
            motionY = 0;
            motionZ = radius;
            motionRotation.setRotation(0, 0, (float)(Math.PI/4));
            motionRotation.addRotation(0, (float)Math.PI/2, 0);
            redRing = 9;
            greenRing = 9;
            flash = false;
            showHand = false;
            stop();
        }
    }

    /**
     * Takes the first two entries of rotationMatrix's third row and scales them to unit length
     * into cosH and sinH.
     */
    public void perp() {
        float g = (float)Math.sqrt(rotationMatrix.zX*rotationMatrix.zX+rotationMatrix.zY*rotationMatrix.zY);
        cosH = rotationMatrix.zX/g;
        sinH = rotationMatrix.zY/g;
    }

    /**
     * Frame steps in order: rotate the canvas for the device orientation, advance the script,
     * rebuild rotationMatrix, project every point, then paint back to front: floor, wall, phone
     * body, edges, curves, screen, button, panels, rings, hand and scrub arrows. There is no depth
     * test, so this order alone decides what covers what.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Turns the canvas by orientation − 90 degrees about the centre. onTouchEvent rotates
        // touch coordinates by the same quarter turns so that drags match the picture.
        canvas.rotate(mainActivity.orientation-90, cx, cy);

        setParameters();

        // rotationMatrix = baseMatrix × phone rotation, so a phone vertex is turned by the phone
        // first and by the view second.
        rotationMatrix.fromRotationVector(motionRotation);
        rotationMatrix.preMultiply(baseMatrix);

        for (int i=0; i<pointCount; i++) {
            if (mobile[i]) {
                // The phone's offset is turned by the view rotation only, not by the phone's own
                // turn, and is added after the vertex is rotated.
                float dxm = baseMatrix.xX*motionX+baseMatrix.xY*motionY+baseMatrix.xZ*motionZ;
                float dym = baseMatrix.yX*motionX+baseMatrix.yY*motionY+baseMatrix.yZ*motionZ;
                float dzm = baseMatrix.zX*motionX+baseMatrix.zY*motionY+baseMatrix.zZ*motionZ;

                // Vertices are made relative to the centre first, so rotation turns them about
                // (cx, cy, 0).
                float dx = rotationMatrix.xX*(vertexX[i]-cx)+rotationMatrix.xY*(vertexY[i]-cy)+rotationMatrix.xZ*vertexZ[i]+dxm;
                float dy = rotationMatrix.yX*(vertexX[i]-cx)+rotationMatrix.yY*(vertexY[i]-cy)+rotationMatrix.yZ*vertexZ[i]+dym;
                float dz1 = rotationMatrix.zX*(vertexX[i]-cx)+rotationMatrix.zY*(vertexY[i]-cy)+rotationMatrix.zZ*vertexZ[i]+dzm;

                dx = dx*scale;
                dy = dy*scale;
                dz1 = dz1*scale;

                // Adding offsetZ·d scales d by viewDistance/(viewDistance − dz). With minSize 1000
                // the eye distance is 2000, so a point at dz = 500 is drawn 2000/1500 ≈ 1.33 times
                // as far from the centre and one at dz = −500 0.8 times as far.
                float offsetZ = dz1/(viewDistance-dz1);
                screenX[i] = dx+offsetZ*dx+cx + xscreen;
                screenY[i] = dy+offsetZ*dy+cy + yscreen;
            } else if (hand[i]) {
                float dxm = baseMatrix.xX*motionX+baseMatrix.xY*motionY+baseMatrix.xZ*motionZ;
                float dym = baseMatrix.yX*motionX+baseMatrix.yY*motionY+baseMatrix.yZ*motionZ;
                float dzm = baseMatrix.zX*motionX+baseMatrix.zY*motionY+baseMatrix.zZ*motionZ;

                // Every hand vertexX equals cx, so the first term is zero. Each hand point lies on
                // the line through the centre along (sinH, −cosH), at distance (vertexY −
                // yOffset)·radius/3000, with height (vertexZ − zOffset)·radius/3000.
                float x = cosH*(vertexX[i]-cx)+sinH*(vertexY[i]-yOffset)/3000*radius+cx;
                float y = sinH*(vertexX[i]-cx)-cosH*(vertexY[i]-yOffset)/3000*radius+cy;
                float z = (vertexZ[i]-zOffset)/3000*radius;

                // The hand point is then shifted by handX, handY and handZ and transformed exactly
                // like a phone vertex, so the hand follows the phone's pose.
                float dx = rotationMatrix.xX*(x-cx+handX)+rotationMatrix.xY*(y-cy+handY)+rotationMatrix.xZ*(z+handZ)+dxm;
                float dy = rotationMatrix.yX*(x-cx+handX)+rotationMatrix.yY*(y-cy+handY)+rotationMatrix.yZ*(z+handZ)+dym;
                float dz1 = rotationMatrix.zX*(x-cx+handX)+rotationMatrix.zY*(y-cy+handY)+rotationMatrix.zZ*(z+handZ)+dzm;

                dx = dx*scale;
                dy = dy*scale;
                dz1 = dz1*scale;

                float offsetZ = dz1/(viewDistance-dz1);
                screenX[i] = dx+offsetZ*dx+cx + xscreen;
                screenY[i] = dy+offsetZ*dy+cy + yscreen;
            } else {
                // Floor, wall and curve points get the view rotation only, so they stay fixed in
                // the scene while the phone moves.
                float dx = baseMatrix.xX*(vertexX[i]-cx)+baseMatrix.xY*(vertexY[i]-cy)+baseMatrix.xZ*vertexZ[i];
                float dy = baseMatrix.yX*(vertexX[i]-cx)+baseMatrix.yY*(vertexY[i]-cy)+baseMatrix.yZ*vertexZ[i];
                float dz1 = baseMatrix.zX*(vertexX[i]-cx)+baseMatrix.zY*(vertexY[i]-cy)+baseMatrix.zZ*vertexZ[i];

                dx = dx*scale;
                dy = dy*scale;
                dz1 = dz1*scale;

                float offsetZ = dz1/(viewDistance-dz1);
                screenX[i] = dx+offsetZ*dx+cx + xscreen;
                screenY[i] = dy+offsetZ*dy+cy + yscreen;
            }
        }

        // The floor quad 26–24–25–27 and the wall quad 28–24–25–29 share the edge 24–25.
        path.rewind();
        path.moveTo(screenX[26], screenY[26]);
        path.lineTo(screenX[24], screenY[24]);
        path.lineTo(screenX[25], screenY[25]);
        path.lineTo(screenX[27], screenY[27]);
        path.close();
        canvas.drawPath(path, floorPaint);

        path.rewind();
        path.moveTo(screenX[28], screenY[28]);
        path.lineTo(screenX[24], screenY[24]);
        path.lineTo(screenX[25], screenY[25]);
        path.lineTo(screenX[29], screenY[29]);
        path.close();
        canvas.drawPath(path, wallPaint);

        // Outline with quadratic rounded corners; the screen and button are added as further
        // closed subpaths of the same path. All are filled black as one shape, and the screen and
        // button are then repainted white on top.
        path.rewind();
        path.moveTo(screenX[0], screenY[0]);
        path.quadTo(screenX[1], screenY[1], screenX[2], screenY[2]);
        path.lineTo(screenX[3], screenY[3]);
        path.quadTo(screenX[4], screenY[4], screenX[5], screenY[5]);
        path.lineTo(screenX[6], screenY[6]);
        path.quadTo(screenX[7], screenY[7], screenX[8], screenY[8]);
        path.lineTo(screenX[9], screenY[9]);
        path.quadTo(screenX[10], screenY[10], screenX[11], screenY[11]);
        path.close();

        path.moveTo(screenX[12], screenY[12]);
        path.lineTo(screenX[13], screenY[13]);
        path.lineTo(screenX[14], screenY[14]);
        path.lineTo(screenX[15], screenY[15]);
        path.close();

        path.moveTo(screenX[16], screenY[16]);
        path.cubicTo(screenX[17], screenY[17], screenX[18], screenY[18], screenX[19], screenY[19]);
        path.lineTo(screenX[20], screenY[20]);
        path.cubicTo(screenX[21], screenY[21], screenX[22], screenY[22], screenX[23], screenY[23]);
        path.close();

        canvas.drawPath(path, phonePaint);

        // Strokes the floor and wall edges over their half-transparent fills.
        canvas.drawLine(screenX[24], screenY[24], screenX[25], screenY[25], linePaint);
        canvas.drawLine(screenX[24], screenY[24], screenX[26], screenY[26], linePaint);
        canvas.drawLine(screenX[25], screenY[25], screenX[27], screenY[27], linePaint);
        canvas.drawLine(screenX[24], screenY[24], screenX[28], screenY[28], linePaint);
        canvas.drawLine(screenX[25], screenY[25], screenX[29], screenY[29], linePaint);

        // Curves through points 64–114, stroked rather than filled. The extra quadTo after the
        // curve starting at point 96 reuses point 97 as its control point.
        path.rewind();
        path.moveTo(screenX[64], screenY[64]);
        path.quadTo(screenX[65], screenY[65], screenX[66], screenY[66]);
        path.quadTo(screenX[67], screenY[67], screenX[68], screenY[68]);

        path.moveTo(screenX[69], screenY[69]);
        path.quadTo(screenX[70], screenY[70], screenX[71], screenY[71]);
        path.quadTo(screenX[72], screenY[72], screenX[73], screenY[73]);

        path.moveTo(screenX[74], screenY[74]);
        path.cubicTo(screenX[75], screenY[75], screenX[76], screenY[76], screenX[77], screenY[77]);
        path.cubicTo(screenX[78], screenY[78], screenX[79], screenY[79], screenX[74], screenY[74]);

        path.moveTo(screenX[80], screenY[80]);
        path.cubicTo(screenX[81], screenY[81], screenX[82], screenY[82], screenX[83], screenY[83]);
        path.cubicTo(screenX[84], screenY[84], screenX[85], screenY[85], screenX[80], screenY[80]);

        path.moveTo(screenX[86], screenY[86]);
        path.quadTo(screenX[87], screenY[87], screenX[88], screenY[88]);
        path.quadTo(screenX[89], screenY[89], screenX[90], screenY[90]);

        path.moveTo(screenX[91], screenY[91]);
        path.quadTo(screenX[92], screenY[92], screenX[93], screenY[93]);
        path.quadTo(screenX[94], screenY[94], screenX[95], screenY[95]);

        path.moveTo(screenX[96], screenY[96]);
        path.cubicTo(screenX[97], screenY[97], screenX[98], screenY[98], screenX[99], screenY[99]);
        path.cubicTo(screenX[100], screenY[100], screenX[101], screenY[101], screenX[96], screenY[96]);
        path.quadTo(screenX[97], screenY[97], screenX[102], screenY[102]);

        path.moveTo(screenX[103], screenY[103]);
        path.cubicTo(screenX[104], screenY[104], screenX[105], screenY[105], screenX[106], screenY[106]);
        path.cubicTo(screenX[107], screenY[107], screenX[108], screenY[108], screenX[103], screenY[103]);

        path.moveTo(screenX[109], screenY[109]);
        path.cubicTo(screenX[110], screenY[110], screenX[111], screenY[111], screenX[112], screenY[112]);
        path.cubicTo(screenX[113], screenY[113], screenX[114], screenY[114], screenX[109], screenY[109]);

        canvas.drawPath(path, linePaint);

        path.rewind();
        path.moveTo(screenX[12], screenY[12]);
        path.lineTo(screenX[13], screenY[13]);
        path.lineTo(screenX[14], screenY[14]);
        path.lineTo(screenX[15], screenY[15]);
        path.close();
        canvas.drawPath(path, screenPaint);

        path.rewind();
        path.moveTo(screenX[16], screenY[16]);
        path.cubicTo(screenX[17], screenY[17], screenX[18], screenY[18], screenX[19], screenY[19]);
        path.lineTo(screenX[20], screenY[20]);
        path.cubicTo(screenX[21], screenY[21], screenX[22], screenY[22], screenX[23], screenY[23]);
        path.close();
        canvas.drawPath(path, buttonPaint);

        path.rewind();
        path.moveTo(screenX[30], screenY[30]);
        path.lineTo(screenX[31], screenY[31]);
        path.lineTo(screenX[32], screenY[32]);
        path.lineTo(screenX[33], screenY[33]);
        path.close();
        // Left panel: drawn dark while flash is on, except when redRing is 0; otherwise orange
        // while redRing is 0 or 2 and grey after that.
        canvas.drawPath(path, flash && redRing!=0 ? flashPaint : (redRing==0 || redRing==2 ? orangePaint : grayPaint));

        path.rewind();
        path.moveTo(screenX[34], screenY[34]);
        path.lineTo(screenX[35], screenY[35]);
        path.lineTo(screenX[36], screenY[36]);
        path.lineTo(screenX[37], screenY[37]);
        path.close();
        // Right panel: blue while redRing is 0 or 2 and grey otherwise; it flashes except when
        // redRing is 2. So the first tap (redRing 0) darkens only the right panel, and the tap at
        // redRing 2 only the left one.
        canvas.drawPath(path, flash && redRing!=2 ? flashPaint : (redRing==0 || redRing==2 ? bluePaint : grayPaint));

        // Each ring is an outer disc of 0.05·radius with an inner disc of 0.03·radius drawn on
        // top, leaving a rim. Both use z = 0, so they sit on the phone's surface and move with it.
        // The two rings at ±0.04·radius share a red state but turn green at thresholds 0 and 2.
        drawRing(cx+0.04f*radius, cy-0.075f*radius, 0, 0.05f*radius, redRing==0 || redRing==2 ? redPaint : ringPaint, canvas);
        drawRing(cx+0.04f*radius, cy-0.075f*radius, 0, 0.03f*radius, greenRing>=0 ? greenPaint : screenPaint, canvas);
        drawRing(cx-0.04f*radius, cy-0.075f*radius, 0, 0.05f*radius, redRing==0 || redRing==2 ? redPaint : ringPaint, canvas);
        drawRing(cx-0.04f*radius, cy-0.075f*radius, 0, 0.03f*radius, greenRing>=2 ? greenPaint : screenPaint, canvas);
        drawRing(cx+0.20f*radius, cy-0.075f*radius, 0, 0.05f*radius, redRing==1 ? redPaint : ringPaint, canvas);
        drawRing(cx+0.20f*radius, cy-0.075f*radius, 0, 0.03f*radius, greenRing>=1 ? greenPaint : screenPaint, canvas);
        drawRing(cx-0.20f*radius, cy-0.075f*radius, 0, 0.05f*radius, redRing==3 ? redPaint : ringPaint, canvas);
        drawRing(cx-0.20f*radius, cy-0.075f*radius, 0, 0.03f*radius, greenRing>=3 ? greenPaint : screenPaint, canvas);
        drawRing(cx, cy-0.275f*radius, 0, 0.05f*radius, redRing==4 ? redPaint : ringPaint, canvas);
        drawRing(cx, cy-0.275f*radius, 0, 0.03f*radius, greenRing>=4 ? greenPaint : screenPaint, canvas);
        drawRing(cx, cy+0.125f*radius, 0, 0.05f*radius, redRing==5 ? redPaint : ringPaint, canvas);
        drawRing(cx, cy+0.125f*radius, 0, 0.03f*radius, greenRing>=5 ? greenPaint : screenPaint, canvas);
        drawRing(cx-0.28f*radius, cy+0.205f*radius, 0, 0.05f*radius, redRing==6 ? redPaint : ringPaint, canvas);
        drawRing(cx-0.28f*radius, cy+0.205f*radius, 0, 0.03f*radius, greenRing>=6 ? greenPaint : screenPaint, canvas);
        drawRing(cx-0.28f*radius, cy-0.355f*radius, 0, 0.05f*radius, redRing==7 ? redPaint : ringPaint, canvas);
        drawRing(cx-0.28f*radius, cy-0.355f*radius, 0, 0.03f*radius, greenRing>=7 ? greenPaint : screenPaint, canvas);
        drawRing(cx+0.28f*radius, cy-0.355f*radius, 0, 0.05f*radius, redRing==8 ? redPaint : ringPaint, canvas);
        drawRing(cx+0.28f*radius, cy-0.355f*radius, 0, 0.03f*radius, greenRing>=8 ? greenPaint : screenPaint, canvas);
        drawRing(cx+0.28f*radius, cy+0.205f*radius, 0, 0.05f*radius, redRing==9 ? redPaint : ringPaint, canvas);
        drawRing(cx+0.28f*radius, cy+0.205f*radius, 0, 0.03f*radius, greenRing>=9 ? greenPaint : screenPaint, canvas);

        // Filled hand outline through points 38–63, painted last among the scene shapes so it
        // covers the phone.
        if (showHand) {
            path.rewind();

            path.moveTo(screenX[38], screenY[38]);
            path.lineTo(screenX[39], screenY[39]);
            path.cubicTo(screenX[40], screenY[40], screenX[41], screenY[41], screenX[42], screenY[42]);
            path.lineTo(screenX[43], screenY[43]);
            path.quadTo(screenX[44], screenY[44], screenX[45], screenY[45]);
            path.lineTo(screenX[46], screenY[46]);
            path.cubicTo(screenX[47], screenY[47], screenX[48], screenY[48], screenX[49], screenY[49]);
            path.lineTo(screenX[50], screenY[50]);
            path.cubicTo(screenX[51], screenY[51], screenX[52], screenY[52], screenX[53], screenY[53]);
            path.cubicTo(screenX[54], screenY[54], screenX[55], screenY[55], screenX[56], screenY[56]);
            path.cubicTo(screenX[57], screenY[57], screenX[58], screenY[58], screenX[59], screenY[59]);
            path.lineTo(screenX[60], screenY[60]);
            path.quadTo(screenX[61], screenY[61], screenX[62], screenY[62]);
            path.lineTo(screenX[63], screenY[63]);
            path.close();

            canvas.drawPath(path, handPaint);

        }

        // Scrub arrows appear only in time-scrub mode while paused, at the far corner of the
        // visible area.
        if (timeSwipe && !run) {
            // For orientation 90 or 270 the canvas is not turned by a quarter, so the corner is
            // (width, height). Otherwise a quarter turn about the centre makes the visible area
            // height by width, whose corner in canvas coordinates is ((width+height)/2,
            // (width+height)/2).
            float x0 = mainActivity.orientation%360==90 || mainActivity.orientation%360==270 ? width : (width+height)/2;
            float y0 = mainActivity.orientation%360==90 || mainActivity.orientation%360==270 ? height : (width+height)/2;

            path.rewind();
            // Upward-pointing triangle, shown unless time is 0; the downward one below it is shown
            // unless at the end. A downward drag advances time in onTouchEvent.
            if (timeSwipeIndicator != 0) {
                path.moveTo(x0 - 0.04f * radius, y0 - 0.18f * radius);
                path.lineTo(x0 - 0.0f * radius, y0 - 0.1f * radius);
                path.lineTo(x0 - 0.08f * radius, y0 - 0.1f * radius);
                path.close();
            }
            if (timeSwipeIndicator != 2) {
                path.moveTo(x0 - 0.04f * radius, y0 - 0.0f * radius);
                path.lineTo(x0 - 0.0f * radius, y0 - 0.08f * radius);
                path.lineTo(x0 - 0.08f * radius, y0 - 0.08f * radius);
                path.close();
            }

            canvas.drawPath(path, phonePaint);
        }

        // Schedules the next frame only while playing.
        if (run) invalidate();
    }

    /**
     * Draws a disc of radius r centred at (x1, y1, z1) in the phone's frame, so it moves with the
     * phone. The circle is two cubic Béziers, right half then left half, each running between the
     * ends of the vertical diameter. Their control points are pushed k = 4r/3 sideways, the usual
     * distance for approximating a half circle with one cubic. Each of the six points is projected
     * exactly as onDraw projects mobile vertices.
     */
    public void drawRing(float x1, float y1, float z1, float r, Paint p, Canvas c) {
        float k = 4*r/3;

        float dxm = baseMatrix.xX*motionX+baseMatrix.xY*motionY+baseMatrix.xZ*motionZ;
        float dym = baseMatrix.yX*motionX+baseMatrix.yY*motionY+baseMatrix.yZ*motionZ;
        float dzm = baseMatrix.zX*motionX+baseMatrix.zY*motionY+baseMatrix.zZ*motionZ;

        float dx1 = rotationMatrix.xX*(x1-cx)+rotationMatrix.xY*(y1+r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy1 = rotationMatrix.yX*(x1-cx)+rotationMatrix.yY*(y1+r-cy)+rotationMatrix.yZ*z1+dym;
        float dz1 = rotationMatrix.zX*(x1-cx)+rotationMatrix.zY*(y1+r-cy)+rotationMatrix.zZ*z1+dzm;

        dx1 = dx1*scale;
        dy1 = dy1*scale;
        dz1 = dz1*scale;

        float offsetZ = dz1/(viewDistance-dz1);
        dx1 = dx1+offsetZ*dx1+cx + xscreen;
        dy1 = dy1+offsetZ*dy1+cy + yscreen;

        float dx2 = rotationMatrix.xX*(x1+k-cx)+rotationMatrix.xY*(y1+r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy2 = rotationMatrix.yX*(x1+k-cx)+rotationMatrix.yY*(y1+r-cy)+rotationMatrix.yZ*z1+dym;
        float dz2 = rotationMatrix.zX*(x1+k-cx)+rotationMatrix.zY*(y1+r-cy)+rotationMatrix.zZ*z1+dzm;

        dx2 = dx2*scale;
        dy2 = dy2*scale;
        dz2 = dz2*scale;

        offsetZ = dz2/(viewDistance-dz2);
        dx2 = dx2+offsetZ*dx2+cx + xscreen;
        dy2 = dy2+offsetZ*dy2+cy + yscreen;

        float dx3 = rotationMatrix.xX*(x1+k-cx)+rotationMatrix.xY*(y1-r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy3 = rotationMatrix.yX*(x1+k-cx)+rotationMatrix.yY*(y1-r-cy)+rotationMatrix.yZ*z1+dym;
        float dz3 = rotationMatrix.zX*(x1+k-cx)+rotationMatrix.zY*(y1-r-cy)+rotationMatrix.zZ*z1+dzm;

        dx3 = dx3*scale;
        dy3 = dy3*scale;
        dz3 = dz3*scale;

        offsetZ = dz3/(viewDistance-dz3);
        dx3 = dx3+offsetZ*dx3+cx + xscreen;
        dy3 = dy3+offsetZ*dy3+cy + yscreen;

        float dx4 = rotationMatrix.xX*(x1-cx)+rotationMatrix.xY*(y1-r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy4 = rotationMatrix.yX*(x1-cx)+rotationMatrix.yY*(y1-r-cy)+rotationMatrix.yZ*z1+dym;
        float dz4 = rotationMatrix.zX*(x1-cx)+rotationMatrix.zY*(y1-r-cy)+rotationMatrix.zZ*z1+dzm;

        dx4 = dx4*scale;
        dy4 = dy4*scale;
        dz4 = dz4*scale;

        offsetZ = dz4/(viewDistance-dz4);
        dx4 = dx4+offsetZ*dx4+cx + xscreen;
        dy4 = dy4+offsetZ*dy4+cy + yscreen;

        float dx5 = rotationMatrix.xX*(x1-k-cx)+rotationMatrix.xY*(y1-r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy5 = rotationMatrix.yX*(x1-k-cx)+rotationMatrix.yY*(y1-r-cy)+rotationMatrix.yZ*z1+dym;
        float dz5 = rotationMatrix.zX*(x1-k-cx)+rotationMatrix.zY*(y1-r-cy)+rotationMatrix.zZ*z1+dzm;

        dx5 = dx5*scale;
        dy5 = dy5*scale;
        dz5 = dz5*scale;

        offsetZ = dz5/(viewDistance-dz5);
        dx5 = dx5+offsetZ*dx5+cx + xscreen;
        dy5 = dy5+offsetZ*dy5+cy + yscreen;

        float dx6 = rotationMatrix.xX*(x1-k-cx)+rotationMatrix.xY*(y1+r-cy)+rotationMatrix.xZ*z1+dxm;
        float dy6 = rotationMatrix.yX*(x1-k-cx)+rotationMatrix.yY*(y1+r-cy)+rotationMatrix.yZ*z1+dym;
        float dz6 = rotationMatrix.zX*(x1-k-cx)+rotationMatrix.zY*(y1+r-cy)+rotationMatrix.zZ*z1+dzm;

        dx6 = dx6*scale;
        dy6 = dy6*scale;
        dz6 = dz6*scale;

        offsetZ = dz6/(viewDistance-dz6);
        dx6 = dx6+offsetZ*dx6+cx + xscreen;
        dy6 = dy6+offsetZ*dy6+cy + yscreen;

        // Rewinds the shared path, so this must not be called while onDraw is still building a
        // path.
        path.rewind();
        path.moveTo(dx1, dy1);
        path.cubicTo(dx2, dy2, dx3, dy3, dx4, dy4);
        path.cubicTo(dx5, dy5, dx6, dy6, dx1, dy1);
        path.close();
        c.drawPath(path, p);
    }

    /**
     * Always returns true so the view keeps receiving the gesture. One finger pans the view, or
     * scrubs time when timeSwipe is set and play is paused; two fingers zoom and rotate the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int actionCode = e.getAction();
        // ACTION_UP counts as zero pointers, which clears tracking below so the next gesture
        // starts fresh.
        int pointerCount = actionCode == MotionEvent.ACTION_UP ? 0 : e.getPointerCount();

        // (dx, dy) encodes a quarter turn for the orientation: 0 gives (0, 1), 90 gives (1, 0),
        // 180 gives (0, −1), and any other value (−1, 0). A touch (X, Y) maps to (dx·X − dy·Y,
        // dy·X + dx·Y); at orientation 0 that is (−Y, X), matching the canvas rotation in onDraw.
        int dx = 0;
        if (mainActivity.orientation==0) dx = 0;
        else if (mainActivity.orientation==90) dx = 1;
        else if (mainActivity.orientation==180) dx = 0;
        else dx = -1;

        int dy = 0;
        if (mainActivity.orientation==0) dy = 1;
        else if (mainActivity.orientation==90) dy = 0;
        else if (mainActivity.orientation==180) dy = -1;
        else dy = 0;

        if (pointerCount == 2) {
            float x1 = (e.getX(1)*dx-e.getY(1)*dy+(e.getX(0)*dx-e.getY(0)*dy))/2;
            float y1 = (e.getX(1)*dy+e.getY(1)*dx+(e.getX(0)*dy+e.getY(0)*dx))/2;

            float delta_ = (float)Math.sqrt(Math.pow((e.getX(1)*dx-e.getY(1)*dy-(e.getX(0)*dx-e.getY(0)*dy)), 2) + Math.pow((e.getX(1)*dy+e.getY(1)*dx-(e.getX(0)*dy+e.getY(0)*dx)), 2));
            // The angle uses raw coordinates. The orientation mapping would add the same constant
            // to every angle, so the change angle − phi is unaffected.
            float angle = (float)Math.atan2(e.getX(1)-e.getX(0), e.getY(1)-e.getY(0));

            // dist > 0 only when the previous event was also two-finger; a first two-finger event
            // finds 0 or −1 and just records, so nothing jumps. Scaling zoom and pan by the same
            // ratio keeps the picture roughly anchored at the view centre, e.g. a spread going
            // from 200 to 300 px multiplies both by 1.5.
            if (dist > 0) {
                scale *= delta_ / dist;
                xscreen *= delta_ / dist;
                yscreen *= delta_ / dist;
                // A midpoint drag turns the view by one radian per 200 px, and a twist by the
                // change in finger angle.
                baseRotation.addRotation((y1-y0)/200, (x0-x1)/200, angle-phi);
                baseMatrix.fromRotationVector(baseRotation);

                invalidate();
            }

            dist = delta_;
            phi = angle;
            // Clearing xy0 stops the remaining finger, once the other lifts, from treating the
            // midpoint as its previous position.
            xy0 = -1;
            x0 = x1;
            y0 = y1;
        } else if (pointerCount == 1) {
            float x1 = dx*e.getX()-dy*e.getY();
            float y1 = dy*e.getX()+dx*e.getY();

            // xy0 > 0 means a one-finger sample came before; the first sample only records its
            // position.
            if (xy0 > 0) {
                if (timeSwipe && !run) {
                    float time_ = time;
                    // A vertical drag of one view width moves time by 10 s, so 108 px on a 1080 px
                    // wide view adds 1 s; dragging down advances. The result is clamped to 0–25 s.
                    time = Math.max(0, Math.min(25, time+(y1-y0)/width*10));

                    // Crossing the 24 s end point swaps the play button between rewind and start.
                    if (time >= 24 && time_ < 24) {
                        mainActivity.playButton.setImageResource(R.drawable.rewind);
                        timeSwipeIndicator = 2;
                    } else if (time < 24 && time_ >= 24) {
                        mainActivity.playButton.setImageResource(R.drawable.start);
                        timeSwipeIndicator = 1;
                    } else timeSwipeIndicator = 1;

                    // Reaching exactly 0 hides the upward arrow.
                    if (time == 0) timeSwipeIndicator = 0;
                } else {
                    // Otherwise the drag pans the projected picture pixel for pixel.
                    xscreen += x1 - x0;
                    yscreen += y1 - y0;
                }
                invalidate();
            }
            x0 = x1;
            y0 = y1;
            xy0 = 1;
            // dist = 0 means a two-finger spread must be measured again before zooming resumes.
            dist = 0;
            phi = 0;
        } else {
            // Zero pointers (finger lifted) or more than two: all tracking is cleared.
            xy0 = -1;
            dist = -1;
            phi = -1;
        }

        return true;
    }
}
