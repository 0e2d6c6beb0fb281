/*
 * Spinner that shows its prompt, in hint colour, instead of preselecting the first item.
 * setAdapter wraps the given adapter in a dynamic proxy. The proxy's handler draws any negative
 * position as the prompt and forwards every other call to the wrapped adapter. setAdapter then
 * forces the spinner's selected and next-selected positions to -1, so the first draw asks the
 * adapter for that negative position. A real item picked later is drawn by the wrapped adapter
 * unchanged.
 */
package com.evmetor.ui.sign_up;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

    public class SpinnerAdapterProxy implements InvocationHandler {
        public SpinnerAdapter obj;
        /**
         * Looked up once so invoke can tell getView calls apart from every other SpinnerAdapter
         * method by Method equality.
         */
        public Method getView;

        public SpinnerAdapterProxy(SpinnerAdapter adapter) {
            this.obj = adapter;
            try {
                getView = SpinnerAdapter.class.getMethod("getView",
                        int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // A negative position shows the prompt as a hint instead of an adapter item
        public View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException {
            // -1 is the position setAdapter forces. The prompt view is inflated fresh each time
            // and convertView is ignored, so a recycled item view is never reused for the prompt.
            if (position < 0) {
                TextView v = (TextView) ((LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                v.setText(getPrompt());
                // The default hint colour makes the prompt read as a placeholder rather than a
                // chosen value.
                v.setTextColor(v.getHintTextColors().getDefaultColor());
                return v;
            } else {
                return obj.getView(position, convertView, parent);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            try {
                // The equals check runs first, so args[0] is only cast to Integer for getView
                // calls, where it is the position.
                return method.equals(getView) && ((Integer) args[0]) < 0
                        ? getView( (Integer) args[0], (View) args[1], (ViewGroup) args[2])
                        : method.invoke(obj, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so exceptions thrown by the wrapped adapter reach
                // the spinner as their own type.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public SpinnerAdapter newProxy(SpinnerAdapter obj) {
        // The proxy implements only SpinnerAdapter, so the spinner sees none of the original
        // adapter's other interfaces.
        return (SpinnerAdapter) java.lang.reflect.Proxy
                .newProxyInstance(
                        obj.getClass().getClassLoader(),
                        new Class[] { SpinnerAdapter.class },
                        new SpinnerAdapterProxy(obj));
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter orig) {
        // The reflective reset below follows super.setAdapter so it overrides whatever selection
        // that call made.
        final SpinnerAdapter adapter = newProxy(orig);
        super.setAdapter(adapter);
        // Start with no selection so the prompt is shown
        try {
            // Both the pending and the current selection are set to -1 through AdapterView's
            // non-public setters. Any reflection failure is rethrown unchecked.
            final Method setNextSelectedPositionInt = AdapterView.class
                    .getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setNextSelectedPositionInt.setAccessible(true);
            setNextSelectedPositionInt.invoke(this, -1);
            final Method setSelectedPositionInt = AdapterView.class
                    .getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelectedPositionInt.setAccessible(true);
            setSelectedPositionInt.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
