/*
 * Binds values to Android views through a list of TItem entries, each pairing a view (or a view id
 * looked up under a root view) with a value and an integer type code. fill() walks the items in
 * order, and fillItem gives each item a back-reference to this Template, resolves its view, then
 * calls show(), which switches on the type to set text, images, backgrounds, visibility, adapters,
 * form fields or listeners. When the type is DETECT, show first infers it from the classes of the
 * value and the view. Form-field and click types reach the owning screen through mIn, and
 * recycle() drops the references items hold.
 */
package ds.framework.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import ds.framework.R;
import ds.framework.app.ScreenDialog;
import ds.framework.common.AnimationStarter;
import ds.framework.common.Common;
import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.io.ImageLoader;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.screen.SubScreen;
import ds.framework.widget.AbsTemplateAdapter;
import ds.framework.widget.BothScrollView;
import ds.framework.widget.DSListView;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.MiniListView;
import ds.framework.widget.Slider;
import ds.framework.widget.Slider.OnPositionChangedListener;
import ds.framework.widget.TabButtonContainer;
import ds.framework.widget.TabButtonContainer.OnButtonSelectListener;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class Template {
	/**
	 * Handled at the end of show by calling Common.fixTiledBackground on the view; the item's
	 * value is not read for this type.
	 */
	public static final int FIX_TILE_MODE = 10000;
	//****** TYPE
	public static final int DETECT                  = 0;
	/**
	 * Type codes are grouped by tens (text, background, image, visibility, lists, form fields);
	 * DETECT above is 0 and is what the constructors without a type argument pass, making show
	 * infer the type.
	 */
	public static final int TEXT                    = 1;
	public static final int TEXT_RESOURCE           = 2;
	public static final int FROM_HTML               = 3;
	public static final int FROM_HTML_W_LINK        = 4;
	public static final int TEXT_COLOR              = 5;
	public static final int TEXT_UNDERLINE          = 6;
	public static final int BACKGROUND              = 10;
	public static final int BACKGROUND_COLOR        = 11;
	public static final int BACKGROUND_DRAWABLE     = 12;
	public static final int BACKGROUND_ANIMATION    = 13;
	public static final int IMAGE                   = 20;
	public static final int IMAGE_DRAWABLE          = 21;
	public static final int IMAGE_LAIZY             = 22;
	public static final int IMAGE_ANIMATION_START   = 23;
	public static final int VISIBLE                 = 30;
	public static final int INVISIBLE               = 31;
	public static final int GONE                    = 32;
	public static final int LIST                    = 40;
	public static final int ADAPTER                 = 41;
	public static final int CHECKBOX                = 51;
	/**
	 * FORMFIELD and the three FIELD_* constants below share the value 60, so all four take the
	 * FORMFIELD branch in show, which expects a ready FormField as the value.
	 */
	public static final int FORMFIELD               = 60;
	public static final int FIELD_SPINNER           = 60;
	public static final int FIELD_RADIOBUTTON       = 60;
	public static final int FIELD_MULTICHOICESPINNER= 60;
	public static final int FIELD_EDITTEXT          = 61;
	public static final int ONKEY_LISTENER          = 62;
	public static final int FIELD_RADIOGROUP        = 70;
	public static final int FIELD_CHECKBOX          = 71;
	public static final int FIELD_SLIDER            = 72;
	
	//****** common listeners
	public static final int ONCLICK_LISTENER        = 200;
	/**
	 * Codes from 200 pass a listener given directly as the value to the matching setter;
	 * ONLONGCLICK_DIALOG instead wraps a dialog in a long-click listener built by show.
	 */
	public static final int ONLONGCLICK_LISTENER    = 201;
	public static final int ONLONGCLICK_DIALOG      = 202;
	
	//****** specific listeners
	public static final int ONITEMSELECTED_LISTENER = 203;
	public static final int ONITEMCLICK_LISTENER    = 204;
	public static final int ONFOCUSCHANGE_LISTENER  = 205;
	public static final int ONTOUCH_LISTENER        = 206;
	public static final int ONPOSITIONCHANGED_LISTENER= 207;
	public static final int ONSCROLL_LISTENER       = 208;
	public static final int ONCHECKEDCHANGE_LISTENER= 209;
	public static final int ONBUTTONSELECT_LISTENER = 210;

	//****** special values
	public static final int ONCLICK_TRANSPORT       = 100;
	/**
	 * Codes from 100 make show build its own click or item-click listener around the value (a
	 * Transport, dialog, Runnable or nothing).
	 */
	public static final int ONITEMCLICK_TRANSPORT   = 101;
	public static final int ONCLICK_DIALOG          = 102;
	public static final int ONCLICK_DIALOG_CLOSE    = 103;
	public static final int ONCLICK_RUNNABLE        = 104;
	public static final int ONCLICK_GOBACK          = 105;
	
	public static final int ONCLICK_SEARCH          = 300;
	public static final int ACTIVITY_ONCLICK_START  = 400;
	/**
	 * TItem Pattern<br/>
	 * (View Pattern)<br/>
	 * new TItem(R.id.textview|edittext, "string");<br/>
	 * new TItem(R.id.textview, 0x0);<br/>
	 * new TItem(R.id.color_icon, new WString(mText));<br/>
	 * ---> set as default value type, need cast transform<br/>
	 * <br/>
	 * (Special Pattern, Value instance of Transport, Runnable, OnClickListener, OnLongClickListener)<br/>
	 * new TItem(R.id.layer, transport);<br/>
	 * new TItem(R.id.item, transport);<br/>
	 * new TItem(R.id.back_to, new Runnable(){});<br/>
	 * new TItem(R.id.back_to, new OnClickListener(){});<br/>
	 * new TItem(R.id.back_to, new OnLongClickListener(){});<br/>
	 * ---> set as suitable action type<br/>
	 * <br/>
	 * Other types (form fields, dialogs, ...) are given explicitly.<br/>
	 * After registering items, call Template.fill() or Template.fillItem(item) to apply them.<br/>
	 */
	public static class TItem {
		/**
		 * Left null by the id constructors and filled in by Template.fillItem; once set it is
		 * reused on later fills.
		 */
		public View view;
		/**
		 * Zero means the template's root view itself.
		 */
		public int viewId;
		public int type;
		public Object value;
		public String id;
		/**
		 * Set by fillItem before show; the listeners built in show check it for null, so clicks
		 * after recycle() do nothing.
		 */
		public Template template;
		public TItem(int resource_id, Object value){
			this(resource_id, value, 0, null);
		}
		public TItem(int resource_id, Object value, String tid){
			this(resource_id, value, 0, tid);
		}
		public TItem(int resource_id, Object value, int type){
			this(resource_id, value, type, null);
		}
		public TItem(int resource_id, Object value, int type, String tid){
			id = tid;
			viewId = resource_id;
			this.value = value;
			this.type = type;
		}
		/**
		 * viewId stays 0 here, but because view is already set fillItem does no lookup.
		 */
		public TItem(View v, Object value){
			this(v, value, 0);
		}
		
		public TItem(View v, Object value, int type){
			this(v, value, type, null);
		}
		public TItem(View v, Object value, int type, String tid){
			id = tid;
			this.value = value;
			this.type = type;
			this.view = v;
		}
		public void show(){
			if (type == DETECT) {
				// This overwrites the type field, so detection runs once per item and later shows
				// keep the detected type even if the value changes class.
				setTypeByViewOrValue(view, value);
			}
			switch(type){
			case TEXT: 
				((TextView)view).setText("");
				try{ // by TextView.setText
					if (value!=null) ((TextView)view).setText(String.valueOf(value));
				} catch (ClassCastException ex) {
				}
				break;
			case TEXT_RESOURCE: 
				try{ // by resource id
					// A plain Integer is a string resource id, with 0 meaning empty; a Datatype
					// fails the Integer cast and its content is used as the id instead, and a null
					// value fails unboxing and clears the text.
					if ((Integer)value!=0) ((TextView)view).setText((Integer)value);
					else ((TextView)view).setText("");
				} catch (ClassCastException ex0) {
					if (!((Datatype)value).isEmpty()) ((TextView)view).setText((Integer)((Datatype<?>)value).get());
					else ((TextView)view).setText("");
				} catch (NullPointerException npe) {
					((TextView)view).setText("");
				}
				break;
			// Makes links in the HTML clickable, then falls through into FROM_HTML with no break.
			case FROM_HTML_W_LINK: 
				((TextView)view).setMovementMethod(LinkMovementMethod.getInstance());
			case FROM_HTML: 
				try{ 
					String source;
					try {
						// The value is tried as a string resource id, then as a Datatype holding
						// an id; a plain String fails both casts and is used itself as the HTML
						// source. A null value fails unboxing and the outer catch clears the text.
						source = ((template.mIn.getContext())).getString((Integer)value);
					} catch (ClassCastException cce) {
						try{
							source = ((template.mIn.getContext())).getString((Integer)((Datatype<?>)value).get());
						}catch(ClassCastException cce1){
							source = String.valueOf(value);
						}
					}
					((TextView)view).setText(Html.fromHtml(source));
				} catch (NullPointerException ne) {
					((TextView)view).setText("");
				}
				break;
			case TEXT_COLOR: 
				try {
					((TextView)view).setTextColor(Color.parseColor(String.valueOf(value)));
				} catch (IllegalArgumentException iae) {
					((TextView)view).setTextColor((Integer)value);
				}
				break;
			case TEXT_UNDERLINE:
				// Underlines the text already in the view, so this item must come after the item
				// that sets the text; empty text is left unchanged.
				CharSequence oriText = ((TextView)view).getText();
				if (oriText.length() != 0) {
					SpannableString spanString = new SpannableString(oriText);
					spanString.setSpan(new UnderlineSpan(), 0, oriText.length(), 0);
					((TextView)view).setText(spanString, BufferType.SPANNABLE);
				}
				break;
			case BACKGROUND: try{ // by resource id
					// A Datatype holding a resource id is read first; a plain Integer fails the
					// Datatype cast and is used directly.
					view.setBackgroundResource((Integer) ((Datatype<?>) value).get());
				} catch (ClassCastException cce) {
					view.setBackgroundResource((Integer) (value));
				}
				break;
			case BACKGROUND_COLOR: 
				view.setBackgroundColor(getIntegerValue(value));
				break;
			case BACKGROUND_DRAWABLE: view.setBackgroundDrawable((Drawable) ((Datatype<?>)value).get());
				break;
			case BACKGROUND_ANIMATION: 
				// The resource must be an animation-list, since the resulting background is cast
				// to AnimationDrawable before starting it.
				view.setBackgroundResource(getIntegerValue(value));
				AnimationDrawable frameAni = (AnimationDrawable) view.getBackground();
				AnimationStarter.start(frameAni);
				break;
			case IMAGE: 
				// getIntegerValue maps a null value to 0, but a Datatype whose content is null
				// yields null here, which shows x_empty.
				Integer resId = getIntegerValue(value);
				if (resId!=null) ((ImageView)view).setImageResource(resId); 
				else ((ImageView)view).setImageResource(R.drawable.x_empty);
				break;
			case IMAGE_DRAWABLE: try{ // by Drawable value
					((ImageView)view).setImageDrawable((Drawable) ((Datatype<?>) value).get());
				} catch (ClassCastException cce) {
					((ImageView)view).setImageDrawable((Drawable) value);
				} catch (NullPointerException npe) {
					((ImageView)view).setImageResource(R.drawable.x_empty);
				}
				break;
			// Runs only once view and template are set; the LaizyImage loads with the screen's
			// ImageLoader, and a NullPointerException (such as from a null value) shows x_empty.
			case IMAGE_LAIZY: if (view != null && template!=null) try{
					((LaizyImage)value).loadAndSet((ImageView)view, template.getImageLoaderInstance());
				} catch (NullPointerException npe) {
					((ImageView)view).setImageResource(R.drawable.x_empty);
				}
				break;
			case IMAGE_ANIMATION_START: 
				// A null value starts the animation unconditionally; any other value gates it
				// through isTrue.
				if (value == null || isTrue(value)) {
					AnimationDrawable ad = (AnimationDrawable) ((ImageView) view).getDrawable();
					AnimationStarter.start(ad);
				}
				break;
			// True shows the view and false hides it with GONE; the two cases below invert this,
			// hiding on true and showing on false.
			case VISIBLE: view.setVisibility(isTrue(value) ? View.VISIBLE : View.GONE);
				break;
			case INVISIBLE: view.setVisibility(isTrue(value) ? View.INVISIBLE : View.VISIBLE);
				break;
			case GONE: view.setVisibility(isTrue(value) ? View.GONE : View.VISIBLE);
				break;
			case LIST: 
				// An AdapterView takes a ListAdapter; when either cast fails the view is treated
				// as a MiniListView taking an AbsTemplateAdapter.
				try{
					((AdapterView)view).setAdapter((ListAdapter)value);
				}catch(ClassCastException e){
					((MiniListView)view).setAdapter((AbsTemplateAdapter)value);
				}
				break;
			case ADAPTER: ((AdapterView)view).setAdapter((BaseAdapter)value);
				break;
			case CHECKBOX: ((CheckBox)view).setChecked(isTrue(value));
				break;
			case FORMFIELD:
				if (value != null) {
					((FormField<?>)value).setFieldView(view);
					// Registers this item, now bound to its view, with the screen's form.
					template.mIn.registerFormItem(this);
				}
				break;
			case FIELD_EDITTEXT:
				// The raw Datatype is wrapped in an FEditText, and a new FORMFIELD item with the
				// same id is registered, so the form holds the wrapper; the three field cases
				// below follow the same pattern.
				FEditText edittext = new FEditText((Datatype<String>) value);
				edittext.setFieldView(view);
				template.mIn.registerFormItem(new TItem(view, edittext, FORMFIELD, id));
				break;
			case ONKEY_LISTENER: 
				view.setOnKeyListener((View.OnKeyListener) value);
				break;
			case FIELD_RADIOGROUP: 
				FRadioGroup<Integer> radio = new FRadioGroup<Integer>((Datatype<Integer>) value);
				radio.setFieldView(view);
				template.mIn.registerFormItem(new TItem(view, radio, FORMFIELD, id));
				break;
			case FIELD_CHECKBOX:
				FCheckBox<Boolean> checkbox = new FCheckBox<Boolean>((Datatype<Boolean>) value, true, false);
				checkbox.setFieldView(view);
				template.mIn.registerFormItem(new TItem(view, checkbox, FORMFIELD, id));
				break;
			case FIELD_SLIDER: 
				FSlider slider = new FSlider((Datatype<Integer>) value);
				slider.setFieldView(view);
				template.mIn.registerFormItem(new TItem(view, slider, FORMFIELD, id));
				break;
			case ONCLICK_TRANSPORT: 
				// The Transport is read at click time, not when show runs.
				view.setOnClickListener(new OnClickListener() {
					//single transport
					@Override
					public void onClick(View v) {
						if (template != null) {
							// The form is saved before navigating so entered values are stored
							// first; mIn must be a Screen or a SubScreen, whose container screen
							// runs the transport.
							template.mIn.saveForm();
							Screen main;
							if (template.mIn instanceof Screen) {
								main = (Screen) template.mIn;
							} else {
								main = ((SubScreen) template.mIn).getContainerScreen();
							}
							main.useTransport(main, (Transport) value);
						}
					}
				});
				break;
			case ONITEMCLICK_TRANSPORT:
				((AdapterView)view).setOnItemClickListener(new OnItemClickListener() {
					//multi transports
					@Override
					public void onItemClick(AdapterView<?> vp, View v, int pos, long id) {
						if (template != null){
							int offset = 0;
							// ListView counts header rows in pos, e.g. with one header a click at
							// pos 3 maps to data index 2, and a click on the header gives a
							// negative index and is ignored.
							if (vp instanceof ListView) offset = ((ListView)vp).getHeaderViewsCount();
							int position = pos - offset;
							if (position < 0) return ;
							if (vp instanceof DSListView && 
								!((DSListView)vp).isValidPosition(position)) return ;
							Transport ts;
							
							try {
								// The Transport's data is tried as a TemplateListAdapter's items,
								// then an ArrayList, then an Object[]; the entry at the index
								// becomes the data of a new Transport to the same target, and a
								// null entry stops the click.
								ts = new Transport(((Transport)value).to, ((TemplateListAdapter)((Transport)value).data).getItems().get(position));
							} catch (ClassCastException cce0) {
								try{
									ts = new Transport(((Transport)value).to, ((ArrayList<?>)((Transport)value).data).get(position));
								}catch(ClassCastException cce1){
									ts = new Transport(((Transport)value).to, ((Object[])((Transport)value).data)[position]);
								}
							}
							if (ts.data == null) return;
							Screen main;
							if (template.mIn instanceof Screen) {
								main = (Screen) template.mIn;
							} else {
								main = ((SubScreen) template.mIn).getContainerScreen();
							}
							main.useTransport(main, ts);
						}
					}
				});
				break;
			case ONCLICK_DIALOG:
				//value interface instanceof ScreenDialog or Dialog
				if (value != null)
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (template != null) {
								if (value instanceof ScreenDialog) {
									((ScreenDialog)value).setOpener(template.mIn);
									((ScreenDialog)value).show();
								} else
									((Dialog)value).show();
							}
						}
					});
				break;
			case ONCLICK_DIALOG_CLOSE: 
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ScreenDialog)value).dismissBy(v);
					}
				});
				break;
			case ONCLICK_RUNNABLE:
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Runnable runs only while the item is attached to a template, i.e.
						// until recycle().
						if (template != null) ((Runnable)value).run();
					}
				});
				break;
			case ONCLICK_GOBACK:
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a Screen can go back; when mIn is a SubScreen the click does
						// nothing.
						if (template != null && template.mIn instanceof Screen)
							((Screen)template.mIn).goBack();
					}
				});
				break;
			case ONLONGCLICK_DIALOG:
				if (value != null)
					view.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Returning false after recycle leaves the long click unconsumed;
							// showing a dialog consumes it.
							if (template == null) return false;
							if (value instanceof ScreenDialog) {
								((ScreenDialog)value).setOpener(template.mIn);
								((ScreenDialog)value).show();
							} else
								((Dialog)value).show();
							return true;
						}
					});
				break;
			case ONLONGCLICK_LISTENER: 
				view.setOnLongClickListener((OnLongClickListener) value);
				break;
			case ONCLICK_LISTENER: 
				view.setOnClickListener((OnClickListener) value);
				break;
			case ONTOUCH_LISTENER: 
				view.setOnTouchListener((OnTouchListener) value);
				break;
			case ONFOCUSCHANGE_LISTENER: 
				view.setOnFocusChangeListener((OnFocusChangeListener) value);
				break;
			case ONITEMCLICK_LISTENER: 
				((AdapterView)view).setOnItemClickListener((OnItemClickListener) value);
				break;
			case ONITEMSELECTED_LISTENER: 
				((AdapterView)view).setOnItemSelectedListener((OnItemSelectedListener) value);
				break;
			case ONPOSITIONCHANGED_LISTENER: 
				((Slider)view).setOnPositionChangedListener((OnPositionChangedListener) value);
				break;
			case ONSCROLL_LISTENER:
				// Two scroll-listener kinds are supported by view class; any other view gets no
				// listener.
				if (view instanceof AbsListView)
					((AbsListView)view).setOnScrollListener((OnScrollListener) value);
				else if (view instanceof BothScrollView)
					((BothScrollView)view).setOnScrollListener((BothScrollView.OnScrollListener) value);
				break;
			case ONCHECKEDCHANGE_LISTENER: 
				((CompoundButton)view).setOnCheckedChangeListener((OnCheckedChangeListener) value);
				break;
			case ONBUTTONSELECT_LISTENER: 
				((TabButtonContainer)view).setOnButtonSelectListener((OnButtonSelectListener) value);
				break;
			case ONCLICK_SEARCH: 
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (template != null) {
							// Saves the form, then asks the Activity behind the clicked view to
							// open search.
							template.mIn.saveForm();
							((Activity)v.getContext()).onSearchRequested();
						}
					}
				});
				break;
			case ACTIVITY_ONCLICK_START: 
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (template != null) {
							Context context = template.mIn.getContext();
							Intent i = (Intent) value;
							template.mIn.saveForm();
							if (context instanceof Activity) {
								// An Intent with a "request_code" extra of, say, 5 starts for
								// result with code 5; a missing extra reads as -1 and starts
								// normally, as does any context that is not an Activity.
								int requestCode = i.getIntExtra("request_code", -1);
								if (requestCode != -1) {
									((Activity)context).startActivityForResult(i, requestCode);
									return;
								}
							}
							context.startActivity(i);
						}
					}
				});
				break;
			//FIX, special type
			case FIX_TILE_MODE:
				Common.fixTiledBackground(view);
				break;
			}
		}
		/**
		 * A non-empty Datatype is true when its content is an Integer above 0, its Boolean value,
		 * or any other content; an empty Datatype or null is false. Otherwise a Boolean is used as
		 * is, a String is true when non-empty, and an Integer when above 0, so WInteger(0), "" and
		 * null are false while 3 is true.
		 */
		private boolean isTrue(Object value){
			if (value==null) return false;
			try{ 
				// by Datatype<Integer>
				if ( ! ((Datatype<?>) value).isEmpty() )
					try{
						return (Integer)((Datatype<?>)value).get()>0;
					}catch(ClassCastException cce1){
						// by boolean set
						try{
							return (Boolean)((Datatype<?>)value).get();
						}catch(ClassCastException cce0){
							return true;
						}
					}
			} catch (ClassCastException cce0) {
				try {
					// by boolean set
					return (Boolean) value;
				} catch (ClassCastException cce1) {
					if (value instanceof String) return ((String)value).length()>0;
					return (Integer) value > 0;
				}
			}
			return false;
		}
		/**
		 * Returns a Datatype's content or the Integer itself; null maps to 0.
		 */
		private Integer getIntegerValue(Object value){
			if (value == null) return 0;
			try{
				return (Integer) ((Datatype<?>) value).get();
			} catch (ClassCastException cce) {
				return (Integer) value;
			}
		}
		/**
		 * The common rules run first and the special rules below can override them, e.g. a String
		 * on a ListView ends as LIST. If nothing matches, the type stays DETECT, which has no case
		 * in show, so the item does nothing.
		 */
		private void setTypeByViewOrValue(View view, Object value) {
			//*** common
			if (value instanceof String || value instanceof WString) type = TEXT;
			else if (value instanceof Integer || value instanceof WInteger) {
				if (view instanceof ImageView) {
					type = IMAGE;
				} else {
					type = TEXT;
				}
			}
			//*** special
			if (view instanceof AdapterView || view instanceof MiniListView) {
				// On an adapter view a Transport means per-item navigation; any other value is
				// taken as the adapter.
				if (value instanceof Transport) type = ONITEMCLICK_TRANSPORT;
				else type = LIST;
			} else if (value instanceof LaizyImage) type = IMAGE_LAIZY;
			else if (value instanceof Drawable) {
				type = IMAGE_DRAWABLE;
			} else if (value instanceof Transport) {
				type = ONCLICK_TRANSPORT;
			} else if (value instanceof OnClickListener) type = ONCLICK_LISTENER;
			else if (value instanceof OnItemClickListener) type = ONITEMCLICK_LISTENER;
			else if (value instanceof OnLongClickListener) type = ONLONGCLICK_LISTENER;
			else if (value instanceof Runnable) type = ONCLICK_RUNNABLE;
		}
		
		/**
		 * Drops the view, value and template; viewId, type and id remain, so fillItem can look the
		 * view up again if the item is reused.
		 */
		public void recycle() {
			template = null;
			view = null;
			value = null;
		}
	}
	/**
	 * Kept in insertion order, which fill follows; this matters for order-dependent types such as
	 * TEXT_UNDERLINE.
	 */
	private final ArrayList<TItem> mItems = new ArrayList<TItem>();
	private Integer mId;
	/**
	 * Parent for viewId lookups; without it only items built with a view can be filled.
	 */
	private View mRoot;
	protected AbsScreen mIn;
	
	public Template(AbsScreen in, int id){
		mIn = in;
		mId = id;
	}
	
	public Template(AbsScreen in, int id, View root){
		this(in, id);
		mRoot = root;
	}
	
	public AbsScreen getIn(){
		return mIn;
	}
	
	public void setId(int id){
		mId = id;
	}
	
	public int getId(){
		return mId;
	}
	public void setRoot(View root){
		mRoot = root;
	}
	/**
	 * Old items are recycled before being replaced, so listeners they installed stop acting.
	 */
	public void setItems(TItem[] items){
		recycleItems();
		mItems.clear();
		mItems.addAll(Arrays.asList(items));
	}
	public void addItem(TItem item){
		mItems.add(item);
	}
	/**
	 * The item is recycled even if it was not in the list.
	 */
	public void removeItem(TItem item){
		mItems.remove(item);
		item.recycle();
	}
	/**
	 * Unlike setItems and recycle, this drops items without recycling them, so their listeners
	 * keep working.
	 */
	public void clear(){
		mItems.clear();
	}

	public void fill(){
		// An exception from any item stops the loop, leaving later items unfilled; the trace is
		// printed and the exception does not propagate.
		try{
			for(TItem item : mItems){
				fillItem(item);
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
	}
	/**
	 * Matches the string id of each item, so several items can share one id; the id must not be
	 * null, and exceptions here propagate, unlike fill.
	 */
	public void fillById(String id){
		for(TItem item : mItems){
			if (id.equals(item.id))
				fillItem(item);
		}
	}
	public void fillItem(TItem item){
		// With no root and no preset view the item has nothing to bind to, so it is skipped.
		if (item == null || mRoot == null && item.view == null) return;
		item.template = this;
		if (item.view == null) {
			// The resolved view stays on the item, so later fills skip the lookup.
			if (item.viewId == 0) item.view = mRoot;
			else item.view = findViewById(item.viewId);
		}
		item.show();
	}
	
	/**
	 * Items are recycled and dropped, so a later fill needs items set again.
	 */
	public void recycle(){
		recycleItems();
		mItems.clear();
		mRoot = null;
	}
	
	private void recycleItems() {
		if (mItems.size() == 0) return ;
		for (TItem item : mItems) {
			item.recycle();
		}
	}
	/**
	 * Delegates to the owning screen; IMAGE_LAIZY items load through this.
	 */
	public ImageLoader getImageLoaderInstance() {
		return mIn.getImageLoaderInstance();
	}
	public View findViewById(int viewId) {
		// Returns the root when the id is 0 or equals the root's own id, otherwise searches its
		// descendants; mRoot must be set, and an unknown id returns null.
		return mRoot.getId()==viewId || viewId==0 ? 
				mRoot : mRoot.findViewById(viewId);
	}
}
