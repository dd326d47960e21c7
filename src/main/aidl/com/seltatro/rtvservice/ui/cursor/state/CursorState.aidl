package com.seltatro.rtvservice.ui.cursor.state;

parcelable CursorState;
