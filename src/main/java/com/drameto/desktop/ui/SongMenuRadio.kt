package com.drameto.desktop.ui
