/*
 * Lets the user draw freehand strokes over a scrollable area, erase them by touching near them,
 * drag a selection rectangle, and save or restore the strokes as JSON. Touches reach
 * CanvasStylusTouchListener, which maps screen coordinates into canvas coordinates, grows the
 * stroke under the pen and, on release, paints it into an off-screen bitmap. onDraw then shows
 * that bitmap, the live stroke and any selection rectangle. The strokes list, bufferCanvas and
 * penPaint are shared by touch handling, erasing, loading and saving, and penPaint's color and
 * width are overwritten whenever a stored stroke is repainted. The buffer is created by
 * clearDrawing and the live stroke only by the load methods, so drawing relies on loadFromFile or
 * loadFromJson having run first.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StylusDrawView extends AppCompatImageView {

	private MainActivity mainActivity;
	/**
	 * A value of -1 selects the unsuffixed file name in fileNameForDrawing; any other value is
	 * appended to it.
	 */
	private int drawingId = -1;

	/**
	 * Changes only on touch events and persists between them: a stylus turns it on, and a finger
	 * or mouse turns it on or off according to the finger-drawing preference; other tool types
	 * leave it as it was.
	 */
	private boolean stylusActive = false;
	// 터치 좌표 보정에 사용하는 스크롤뷰
	private ScrollView scrollView;

	//완성된 선을 그려 두는 버퍼와 캔버스
	private Bitmap bufferedImage;
	/**
	 * Draws into bufferedImage and is recreated with it by prepareBuffer(true), which clearDrawing
	 * and the erase pass call.
	 */
	private Canvas bufferCanvas;
	private boolean hasChanges;
	private Paint penPaint;
	private Paint fillPaint;

	//그려진 선 목록
	private List<StylusPath> strokes;
	/**
	 * Scratch list for strokes emptied by the eraser; it is filled while strokes is iterated and
	 * drained right after, because removing from strokes mid-iteration would throw
	 * ConcurrentModificationException.
	 */
	private List<StylusPath> removedStrokes;
	/**
	 * Live preview path that onDraw paints on top of the buffer while a stroke is in progress; it
	 * mirrors the listener's currentPath, is reset on pen up, and is created by the load methods.
	 */
	private StylusPath currentStroke;

	private Paint selectPaint;
	/**
	 * Set to a new rectangle on pen down in select mode, set to null on pen down otherwise and by
	 * clearDrawing.
	 */
	private Rect dragSelect;
	/**
	 * These sizes define both the view's layout size and the bitmap size used by prepareBuffer.
	 */
	private int canvasWidth;
	private int canvasHeight;
	private boolean isDrawing;
	private CanvasStylusTouchListener touchListener;

	/**
	 * With allocate true, any old buffer is replaced by a blank canvasWidth by canvasHeight
	 * bitmap, so everything painted so far is lost and callers must repaint the strokes they keep;
	 * with false, the buffer is only freed and onDraw then shows just the live stroke.
	 */
	public void prepareBuffer(boolean allocate) {
		if (allocate) {
			if (bufferedImage != null) {
				bufferedImage.recycle();
			}
			bufferedImage = null;

			bufferedImage = Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(bufferedImage);

			setDrawingCacheEnabled(true);
		} else {
			if (bufferedImage != null) {
				bufferedImage.recycle();
			}
			bufferedImage = null;
			setDrawingCacheEnabled(false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 1: 그리기 모드, 2: 지우기 모드
		if (getStylusMode() == 1
			|| getStylusMode() == 2) {
			//그림 버퍼 출력
			if (bufferedImage != null) {
				// Completed strokes come from the bitmap, so a frame costs one bitmap draw however
				// many strokes exist; in other modes only what super.onDraw draws is shown.
				canvas.drawBitmap(bufferedImage, 0, 0, penPaint);
			}

			// The in-progress stroke uses penPaint's current color and width, which were set from
			// the preferences at pen down in draw mode.
			if (currentStroke != null) {
				canvas.drawPath(currentStroke, penPaint);
			}

			if (dragSelect != null) {
				canvas.drawRect(dragSelect, selectPaint);
			}
		}
	}

	/**
	 * Path that also records its start point and each segment's coordinates, since a Path alone
	 * cannot be read back; these records feed the eraser's hit test and JSON saving.
	 */
	public class StylusPath extends Path {
		private float startX;
		private float startY;

		/**
		 * @return the startX
		 */
		public float getStartX() {
			return startX;
		}

		/**
		 * @return the startY
		 */
		public float getStartY() {
			return startY;
		}

		private int penColor;
		private float strokeWidth;
		/**
		 * Each entry holds four values (control x, control y, end x, end y) from quadTo or two (x,
		 * y) from lineTo; reset leaves this list untouched.
		 */
		private List<float[]> points;

		/**
		 * @return the points
		 */
		public List<float[]> getPoints() {
			return points;
		}

		public int getPenColor() {
			return this.penColor;
		}

		public float getStrokeWidth() {
			return this.strokeWidth;
		}

		public StylusPath(int penColor, float strokeWidth) {
			this.penColor = penColor;
			this.strokeWidth = strokeWidth;
			this.points = new ArrayList<>();
		}

		/**
		 * Rebuilds a stroke by replaying moveTo and one quadTo per entry, which also refills
		 * points, so every entry must hold at least four values.
		 */
		public StylusPath(float startX, float startY, List<float[]> points, int penColor, float strokeWidth) {
			this.points = new ArrayList<>();
			this.moveTo(startX, startY);

			int size = points.size();
			for (int i = 0; i < size; i++) {
				float[] point = points.get(i);
				this.quadTo(point[0], point[1], point[2], point[3]);
			}
			this.penColor = penColor;
			this.strokeWidth = strokeWidth;
		}

		public void setDirty(boolean dirty) {
		}

		/**
		 * 경로의 점들중 검색 반경 내부에 패스 포인트가 있으면 true로 반환
		 */
		public boolean hasPointNear(float x, float y, float windowSize) {
			// Compares the Euclidean distance from (x, y) to the first two values of each entry,
			// which for quadTo entries is the control point; an entry at (10, 10) and a touch at
			// (22, 26) give sqrt(144 + 256) = 20, which counts as near with a window of 20.
			// Returns at the first hit, and false for a path with no entries.
			int size = this.points.size();
			boolean hasPoint = false;

			for (int i = 0; i < size; i++) {
				float[] pointItem = this.points.get(i);
				float dist = (float) Math.sqrt(Math.pow((pointItem[0] - x), 2) + Math.pow((pointItem[1] - y), 2));

				if (dist <= windowSize) {
					hasPoint = true;
					break;
				}
			}

			return hasPoint;
		}

		@Override
		public void moveTo(float x, float y) {
			super.moveTo(x, y);
			// The start point saved here is what toJson writes as x_pos and y_pos.
			this.startX = x;
			this.startY = y;
		}

		@Override
		public void quadTo(float x1, float y1, float x2, float y2) {
			super.quadTo(x1, y1, x2, y2);
			this.points.add(new float[]{x1, y1, x2, y2});
		}

		@Override
		public void lineTo(float x, float y) {
			super.lineTo(x, y);
			this.points.add(new float[]{x, y});
		}

		@Override
		public void reset() {
			// Clears the drawn geometry only, so an erased stroke reports isEmpty() while its
			// points remain, which is how the erase pass tells erased strokes apart.
			super.reset();
		}
	}

	private class CanvasStylusTouchListener implements View.OnTouchListener {
		/**
		 * mX and mY hold the last accepted pen position, the control point of the next curve
		 * segment.
		 */
		private float mX;
		private float mY;
		int action;
		float touchX;
		float touchY;
		/**
		 * The stroke being drawn; it is already in strokes from pen down onward.
		 */
		StylusPath currentPath = null;

		public int currentStylusMode() {
			return mainActivity != null ? mainActivity.getStylusMode() : 0;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("stylus_draw_image.onTouch() ===================== ");

			// Without MainActivity there is no source of modes or preferences, so the event is
			// left unhandled.
			if (mainActivity == null) {
				return false;
			}

			if (v == null) {
				return false;
			}

			action = event.getAction();

			int[] divLoc = new int[2];
			scrollView.getLocationOnScreen(divLoc);

			// Example: raw x 300 with the scroll view's left edge at 40 on screen and no
			// horizontal scroll gives 300 - 40 + 0 = 260 in canvas space.
			touchX = event.getRawX() - divLoc[0] + scrollView.getScrollX();
			// Both subtract the scroll view's screen position, then add the scroll offset so
			// touches map into canvas coordinates below the visible area.
			touchY = event.getRawY() - divLoc[1] + scrollView.getScrollY();

			// The mode is read once per event, so a mode change takes effect from the next event.
			int stylusMode = currentStylusMode();

			// Any exception below is printed and the event is still reported as handled.
			try {
				//물리적 펜 감지 적용 코드
				if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
					stylusActive = true;
				}

				//손가락 접촉 활성화 여부에 따른 선 처리
				if (AppPrefs.getBoolean(mainActivity, "STYLUS_ALLOW_FINGER_DRAW")) {
					if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
						|| event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
						stylusActive = true;
					}
				} else {
					if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
						|| event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
						stylusActive = false;
					}
				}

				if (action == MotionEvent.ACTION_DOWN) {
					if (stylusActive) {
						// the stroke stays the pen's: the scroll view around the layer takes no drag from it
						v.getParent().requestDisallowInterceptTouchEvent(true);
						isDrawing = true;
						if (mainActivity.isSelectMode()) {
							dragSelect = new Rect();
						} else {
							dragSelect = null;
						}

						if (stylusMode == 1) {
							// Pen color and width are reloaded from the preferences at each pen
							// down, since erasing and loading leave penPaint holding some stored
							// stroke's values.
							setStylusPenColor(AppPrefs.getInt(mainActivity, "STYLUS_PEN_COLOR", ContextCompat.getColor(mainActivity, R.color.colorRed)));
							setStylusStroke(AppPrefs.getInt(mainActivity, "STYLUS_PEN_SIZE", 2));

							// The new path captures the pen values now and joins strokes
							// immediately, so saving or erasing can see it before the pen lifts.
							currentPath = new StylusPath(penPaint.getColor(), penPaint.getStrokeWidth());
							currentPath.moveTo(mX = touchX, mY = touchY);

							strokes.add(currentPath);
							currentStroke.moveTo(mX, mY);

							System.out.println("touchDown : mY = " + mY);
						}

						//changed flag 변경.
						hasChanges = false;
					} else {
						isDrawing = false;
					}
				}
				//pen move, pen hover move(213)
				else if (action == MotionEvent.ACTION_MOVE || action == 213) {

					if (!stylusActive) {
						return true;
					}

					// In select mode a move only resizes the rectangle to span from (mX, mY) to
					// the touch; nothing is drawn or erased.
					if (mainActivity.isSelectMode()) {
						//드래그 영역을 표시한다.
						dragSelect.set((int) mX, (int) mY, (int) touchX, (int) touchY);
						invalidate();

						return true;
					}

					if (stylusMode == 1
						|| stylusMode == 2) {

						float x = touchX;
						float y = touchY;

						//지우기 모드이거나 펜 호버 이동일 때.
						if (stylusMode == 2
							|| action == 213) {
							// Eraser mode and action 213 both erase: every stroke with an entry
							// within 20 px of the touch is reset, and when none is hit the event
							// ends without repainting.
							boolean isErased = false;
							Iterator<StylusPath> i = strokes.iterator();

							//모든 패스의 점에 대해서 반경내에 있는지 검사.
							while (i.hasNext()) {
								StylusPath stroke = i.next();
								if (stroke.hasPointNear(x, y, 20)) {
									//선 reset처리
									stroke.reset();
									isErased = true;
								}
							}

							if (!isErased) {
								return true;
							}

							//리셋된 선으로 인해 모든 패스를 새로 그린다.
							prepareBuffer(true);

							// The buffer is now blank, so each surviving stroke is repainted with
							// its own stored color and width, while empty ones are collected for
							// removal.
							Iterator<StylusPath> strokeIt = strokes.iterator();
							while (strokeIt.hasNext()) {
								StylusPath pathItem = strokeIt.next();
								pathItem.setDirty(false);

								if (pathItem.isEmpty()) {
									//새로 그릴 때 지워진 경로는 무시한다.
									// 선 초기화 처리된 이유로 인해
									// 지워진 경로를 패스 관리 리스트에서 삭제하는 코드는
									// 연산 중간에 처리 불가능하여 분리된 처리
									removedStrokes.add(pathItem);

									continue;
								}

								// After this loop penPaint is left holding the last repainted
								// stroke's values.
								penPaint.setColor(pathItem.getPenColor());
								penPaint.setStrokeWidth(pathItem.getStrokeWidth());

								bufferCanvas.drawPath(pathItem, penPaint);

								pathItem.setDirty(true);
							}
							//지워진 경로를 패스 관리 리스트에서 삭제함
							if (removedStrokes.size() > 0) {
								// Removal happens only after the strokes iteration has finished;
								// clearing the scratch list lets the next erase pass start empty.
								strokeIt = removedStrokes.iterator();
								while (strokeIt.hasNext()) {
									StylusPath pathItem = strokeIt.next();
									strokes.remove(pathItem);
								}

								removedStrokes.clear();
							}
						} else {
							// Moves under 0.5 px on both axes are ignored; otherwise a quadratic
							// segment uses the previous point as control and the midpoint as end.
							// Example: last (100, 100) and touch (104, 102) add a curve ending at
							// (102, 101) and make (104, 102) the new last point.
							float dx = Math.abs(x - mX);
							float dy = Math.abs(y - mY);
							if (dx >= 0.5F || dy >= 0.5F) {
								// Both paths get the same segment: currentPath is the stored
								// stroke, currentStroke the preview that onDraw shows.
								currentPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
								currentStroke.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
								mX = x;
								mY = y;
							} else {
								return true;
							}
						}

						invalidate();
					}
				}
				//pen up
				else if (action == MotionEvent.ACTION_UP) {
					if (!stylusActive) {
						return true;
					}

					// In draw mode the finished stroke is painted into the buffer and the preview
					// is emptied, so from then on the stroke appears only from the bitmap.
					if (stylusMode == 1) {
						bufferCanvas.drawPath(currentPath, penPaint);

						currentStroke.reset();

						invalidate();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Returns 0 when no MainActivity is attached; modes 1 (draw) and 2 (erase) are the ones this
	 * view acts on.
	 */
	public int getStylusMode() {
		return mainActivity != null ? mainActivity.getStylusMode() : 0;
	}

	public void setAllowFingerTouch(boolean param) {
	}

	public void setStylusPenColor(int param) {
		penPaint.setColor(param);
	}

	public void setStylusStroke(int param) {
		penPaint.setStrokeWidth(param);
	}

	public boolean isStylusActive() {
		return stylusActive;
	}

	/**
	 * Empties the buffer, the stroke list, the preview and the selection; with optionClearFile
	 * true it also deletes the file for the current drawingId, which needs a MainActivity.
	 */
	public void clearDrawing(boolean optionClearFile) {
		prepareBuffer(true);

		if (strokes != null) {
			strokes.clear();
		}

		if (currentStroke != null) {
			currentStroke.reset();
		}

		dragSelect = null;

		if (optionClearFile) {
			File file = mainActivity.getFileStreamPath(fileNameForDrawing(getDrawingId()));
			if (file.exists()) {
				file.delete();
			}
		}

		invalidate();
	}

	public Rect getDragSelect() {
		return dragSelect;
	}

	/**
	 * Resets the view, then, if the file named by fileNameForDrawing exists, repaints each stored
	 * stroke into the buffer and adds it to strokes; when the file is absent only the pen
	 * preferences are applied.
	 */
	public void loadFromFile(int drawingId) {
		clearDrawing(false);
		currentStroke = new StylusPath(penPaint.getColor(), penPaint.getStrokeWidth());

		FileInputStream fis = null;

		try {
			setDrawingId(drawingId);

			String fileName = fileNameForDrawing(getDrawingId());
			System.out.println("loadStylusDrawing load file check : " + fileName);
			if (mainActivity.getFileStreamPath(fileName).exists()) {
				System.out.println("loadStylusDrawing load file exist : " + fileName);

				fis = mainActivity.openFileInput(fileName);
				byte[] buffer = null;

				// available() is taken as the whole file length, and the bytes are decoded with
				// the platform default charset.
				int fileSize = fis.available();
				buffer = new byte[fileSize];
				fis.read(buffer, 0, fileSize);
				fis.close();

				String myJson = new String(buffer);

				//설정값 사용 코드.
				JSONObject settingJson = null;

				// A top-level object whose screen_orientation is not portrait restores the saved
				// width and height; failures in this block are ignored, and settingJson stays null
				// only when the text does not parse as an object.
				try {
					settingJson = new JSONObject(myJson);
					final Object target = settingJson.get("screen_orientation");
					if (target != null) {
						final int currentScreenOrientation = mainActivity.getResources().getConfiguration().orientation;
						final int savedScreenOrientation = (int) settingJson.getLong("screen_orientation");

						System.out.println("current_screen_orientation ============================== " + currentScreenOrientation);
						System.out.println("saved_screen_orientation ============================== " + savedScreenOrientation);
						if (Configuration.ORIENTATION_PORTRAIT != savedScreenOrientation) {
							final int savedCanvasWidth = (int)settingJson.getLong("width");
							final int savedCanvasHeight = (int)settingJson.getLong("height");

							setCanvasSize(savedCanvasWidth, savedCanvasHeight);
						}
					}
				} catch (Exception e) {
				}

				JSONArray jsArray = null;
				// An object keeps its strokes under the drawing id as key, for example "5" for
				// drawing 5; any other text is parsed as a bare array of strokes.
				if (settingJson != null) {
					jsArray = (JSONArray) settingJson.get("" + this.drawingId);
				} else {
					jsArray = new JSONArray(myJson);
				}

				//파싱작업시 arrayname.length() 치고 돌리는게 좋습니다.
				int len = jsArray.length();
				for (int i = 0; i < len; i++) {
					//하나의 객체임으로 JSONObject
					JSONObject jObject = (JSONObject) jsArray.get(i);

					float startX = (float) jObject.getDouble("x_pos");
					float startY = (float) jObject.getDouble("y_pos");
					int color = (int) jObject.getLong("pen_color");
					// The width is read as a whole number, so a saved 2.5 is restored as 2.
					int strokeWidth = (int) jObject.getLong("pen_stroke_width");

					JSONArray jArr = jObject.getJSONArray("draw_path_list");

					List<float[]> drawPathArrayList = new ArrayList<float[]>();

					StylusPath tempStylusPath = null;

					int pathListLen = jArr.length();
					for (int j = 0; j < pathListLen; j++) {
						JSONArray pointArr = jArr.getJSONArray(j);

						float[] pointArrTemp = new float[pointArr.length()];
						for (int k = 0; k < pointArr.length(); k++) {
							pointArrTemp[k] = (float) pointArr.getDouble(k);
						}

						drawPathArrayList.add(pointArrTemp);
					}

					tempStylusPath = new StylusPath(startX, startY, drawPathArrayList, color, strokeWidth);

					penPaint.setColor(color);
					penPaint.setStrokeWidth(strokeWidth);

					// Each stroke is painted with its own values; penPaint keeps the last one's
					// values until the finally block reapplies the preferences.
					bufferCanvas.drawPath(tempStylusPath, penPaint);

					strokes.add(tempStylusPath);
				}

				System.out.println("loadStylusDrawing load file : " + fileName);

				invalidate();
			} else {
				//새로운 파일이기 때문에 여기서도 설정값을 변경해주어야 함.
				try {
					setStylusPenColor(AppPrefs.getInt(mainActivity, "STYLUS_PEN_COLOR", ContextCompat.getColor(mainActivity, R.color.colorRed)));
					setStylusStroke(AppPrefs.getInt(mainActivity, "STYLUS_PEN_SIZE", 2));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs whether the load succeeded, found no file or failed, so penPaint ends with
				// the preference values unless reading them throws.
				if (fis != null) {
					fis.close();
				}

				//저장된 펜 설정값을 다시 적용함.
				setStylusPenColor(AppPrefs.getInt(mainActivity, "STYLUS_PEN_COLOR", ContextCompat.getColor(mainActivity, R.color.colorRed)));
				setStylusStroke(AppPrefs.getInt(mainActivity, "STYLUS_PEN_SIZE", 2));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Follows the same steps as loadFromFile on the given text, falling back to the file when json
	 * is null; in an object the strokes are read from "my_drawing", the key toJson writes.
	 */
	public void loadFromJson(int drawingId, String json) {
		if (json == null) {
			loadFromFile(drawingId);
			return;
		}

		clearDrawing(false);
		currentStroke = new StylusPath(penPaint.getColor(), penPaint.getStrokeWidth());

		try {
			setDrawingId(drawingId);

			//설정값 사용 코드.
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(json);
				final Object target = jsonObject.get("screen_orientation");
				if (target != null) {
					final int currentScreenOrientation = mainActivity.getResources().getConfiguration().orientation;
					final int savedScreenOrientation = (int) jsonObject.getLong("screen_orientation");

					System.out.println("current_screen_orientation ============================== " + currentScreenOrientation);
					System.out.println("saved_screen_orientation ============================== " + savedScreenOrientation);
					if (Configuration.ORIENTATION_PORTRAIT != savedScreenOrientation) {
						final int savedCanvasWidth = (int)jsonObject.getLong("width");
						final int savedCanvasHeight = (int)jsonObject.getLong("height");

						setCanvasSize(savedCanvasWidth, savedCanvasHeight);
					}
				}
			} catch (Exception e) {
			}

			JSONArray jsArray = null;
			if (jsonObject != null) {
				jsArray = (JSONArray) jsonObject.get("my_drawing");
			} else {
				jsArray = new JSONArray(json);
			}

			//파싱작업시 arrayname.length() 치고 돌리는게 좋습니다.
			int len = jsArray.length();
			for (int i = 0; i < len; i++) {
				//하나의 객체임으로 JSONObject
				JSONObject jObject = (JSONObject) jsArray.get(i);

				float startX = (float) jObject.getDouble("x_pos");
				float startY = (float) jObject.getDouble("y_pos");
				int color = (int) jObject.getLong("pen_color");
				int strokeWidth = (int) jObject.getLong("pen_stroke_width");

				JSONArray jArr = jObject.getJSONArray("draw_path_list");

				List<float[]> drawPathArrayList = new ArrayList<float[]>();

				StylusPath tempStylusPath = null;

				int pathListLen = jArr.length();
				for (int j = 0; j < pathListLen; j++) {
					JSONArray pointArr = jArr.getJSONArray(j);

					float[] pointArrTemp = new float[pointArr.length()];
					for (int k = 0; k < pointArr.length(); k++) {
						pointArrTemp[k] = (float) pointArr.getDouble(k);
					}

					drawPathArrayList.add(pointArrTemp);
				}

				tempStylusPath = new StylusPath(startX, startY, drawPathArrayList, color, strokeWidth);

				penPaint.setColor(color);
				penPaint.setStrokeWidth(strokeWidth);

				bufferCanvas.drawPath(tempStylusPath, penPaint);

				strokes.add(tempStylusPath);
			}

			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates only the stored size and the layout params; the existing buffer keeps its old size
	 * until prepareBuffer(true) runs again.
	 */
	public void setCanvasSize(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;

		setLayoutParams(new FrameLayout.LayoutParams(canvasWidth, canvasHeight));
	}

	/**
	 * Serializes the canvas size, the given orientation and every stroke in list order, returning
	 * null if building the JSON fails; each stroke's recorded entries go under draw_path_list as
	 * nested arrays, the shape the loaders replay.
	 */
	public String toJson(int orientation) {
		String jsonString = null;

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("width", canvasWidth);
			jsonObject.put("height", canvasHeight);
			jsonObject.put("screen_orientation", orientation);

			JSONArray paths = new JSONArray();

			JSONObject pathObject = null;
			StylusPath tempStylus = null;
			for (int i = 0, size = strokes.size(); i < size; i++) {
				tempStylus = strokes.get(i);

				pathObject = new JSONObject();

				//StylusPath 저장
				pathObject.put("x_pos", tempStylus.getStartX()); // 시작 위치 좌표 x
				pathObject.put("y_pos", tempStylus.getStartY()); // 시작 위치 좌표 y

				pathObject.put("pen_color", tempStylus.getPenColor()); // 펜 색상
				pathObject.put("pen_stroke_width", tempStylus.getStrokeWidth()); // 펜 굵기

				JSONArray pathPoints = new JSONArray(tempStylus.getPoints());

				pathObject.put("draw_path_list", pathPoints); // 펜 경로 데이터

				paths.put(pathObject);
			}

			jsonObject.put("my_drawing", paths); // 펜 경로 데이터
			jsonString = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonString;
	}

	/**
	 * For example drawing 7 maps to "drawing_saved_file_7".
	 */
	public static String fileNameForDrawing(int drawingId) {
		return drawingId == -1 ? "drawing_saved_file" : ("drawing_saved_file_" + drawingId);
	}

	public int getDrawingId() {
		return drawingId;
	}

	public void setDrawingId(int drawingId) {
		this.drawingId = drawingId;
	}

	public Bitmap getBufferedImage() {
		return bufferedImage;
	}

	/**
	 * The scroll view and size are set before init, which creates the paints and lists; no buffer
	 * is allocated here.
	 */
	public StylusDrawView(Context context, int drawingId, ScrollView scrollView, int canvasWidth, int canvasHeight) {
		super(context);

		this.scrollView = scrollView;

		setCanvasSize(canvasWidth, canvasHeight);

		init(context, drawingId);
	}

	public void init(Context context, int drawingId) {
		this.drawingId = drawingId;

		// Only a MainActivity context supplies modes, preferences and files; with any other
		// context touches go unhandled and getStylusMode returns 0.
		if (context instanceof MainActivity) {
			mainActivity = (MainActivity) context;
		}

		touchListener = new CanvasStylusTouchListener();

		setOnTouchListener(touchListener);

		// Returning true marks long presses as handled, so no further long-press action runs.
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		penPaint.setFilterBitmap(true);
		penPaint.setAntiAlias(true);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setDither(true);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		// CornerPathEffect(10) rounds the joins between segments with a 10 px radius.
		penPaint.setPathEffect(new CornerPathEffect(10));

		selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setColor(Color.GRAY);
		selectPaint.setStrokeWidth(5);
		selectPaint.setDither(true);
		// The dash pattern draws 5 px, skips 10, draws 15, skips 20, then repeats.
		selectPaint.setPathEffect(new DashPathEffect(new float[]{5, 10, 15, 20}, 0));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.GRAY);

		// strokes keeps drawing order, which is both the repaint order and the save order.
		strokes = new ArrayList<StylusPath>();
		removedStrokes = new ArrayList<StylusPath>();
	}
}
